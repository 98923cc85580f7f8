/*
 * Builds the long-press menu of one playlist row from the player's state for that row and the
 * cache's record of its uri, adding only the entries that fit that state, so a row shows at most
 * one of play, play local or pause.
 */
package com.peldano.atifaslam;

import android.view.ContextMenu;

/**
 * The long-press entries of groups 11 to 19 that the screens' onContextItemSelected handle, as
 * many as fit the row's cache and play state. The item id is the row position, as for the other
 * groups.
 */
public class CacheMenu
{
    public static void addTrackEntries(ContextMenu menu, int position, Playlist playlist,
                                       AudioCacheService cache, AudioService player)
    {
        AudioItem item = playlist.getItem(position);
        // A position with no item gets no entries at all.
        if (item == null)
        {
            return;
        }

        // A row counts as current only when the player holds this same playlist and its current
        // index is this row, so a track playing in another list leaves playing and paused false
        // here.
        boolean current = player != null && playlist.matches(player.getPlaylist()) &&
            playlist.isCurrentIndex(position);
        boolean playing = current && player.isPlaying();
        boolean paused = current && player.isPaused();
        // With no cache service the row reads as state NONE with progress 0, so the cache adds no
        // cancel or rewind entry.
        CacheItem cached = cache != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
        boolean ready = cache != null && cache.isReady(item.uri);
        boolean downloading = cached.state == CacheItem.CacheState.QUEUED ||
            cached.state == CacheItem.CacheState.DOWNLOADING;

        // Download entries appear only for a downloadable, non-live track that is neither ready
        // nor already queued or downloading.
        if (item.isDownloadable() && !item.type.isLiveStream() && !ready && !downloading)
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
        {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing)
        {
            // When the file is ready the play entry moves to group 15 to play the local copy;
            // otherwise it is group 14.
            menu.add(ready ? 15 : 14, position, 0,
                     ready ? R.string.audio_context_menu_play_local : R.string.audio_context_menu_play);
        }
        else
        {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused)
        {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is also offered on a row that is not current if a resume position above 0 is
        // stored for it.
        if (playing || paused || cached.progress > 0)
        {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (ready)
        {
            menu.add(19, position, 0, R.string.audio_context_menu_clear_cache);
        }
    }
}
