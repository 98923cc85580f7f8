/*
 * Robolectric tests of the download cache as the screens use it. Each test acts through a launched
 * screen's row context menus, the AudioCacheService instance, and the cache file on disk, against
 * a local test server reached via Host. Menu entries are picked by group id, and choose also
 * checks that the item id equals the row position. Cache maps live in a static registry, so every
 * test starts and ends by clearing each known file name.
 */
package com.peldano.atifaslam;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String PREFIX = "com.peldano.atifaslam.";
    /**
     * The tests expect this host to serve the two tracks, a missing file with 404, a status page
     * as text/html, and an endless stream at LIVE.
     */
    private static final String SERVER = "http://localhost:8361";
    private static final String SONG1 = SERVER + "/tracks/song1.mp3";
    private static final String SONG2 = SERVER + "/tracks/song2.mp3";
    private static final String LIVE = SERVER + "/live";
    /**
     * The current cache file plus three screen-specific ones; forgetMaps clears the registry entry
     * for each.
     */
    private static final String[] FILES = {"audio_cache.dat", "Audio361060_cache.dat",
                                           "Audio361063_cache.dat", "Audio361064_cache.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by errorReceiver in arrival order, which the refused-downloads test relies on.
     */
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each error broadcast adds its message extra, which is null if the extra is absent.
            errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        }
    };

    @Before
    public void listen() throws Exception
    {
        // Host is installed before the registry is cleared and before any screen or service
        // starts.
        Host.install();
        forgetMaps();
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ERROR");
        // An intent that carries categories matches only a filter listing all of them, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(errorReceiver, filter);
    }

    // The registry is static: each test starts with no maps, as a new process would
    @After
    public void forgetMaps()
    {
        for (String file : FILES)
        {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    // Download: the long-press entry saves the file, the row's menu then offers the copy,
    // and the map reaches the cache file
    @Test
    public void downloadSavesTheFileAndTheCacheFile() throws Exception
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        List<Integer> groups = groups(longPress(activity, 2));
        // Before the download the row offers groups 11 and 14 and not 19; group 12, chosen next,
        // starts the download.
        assertTrue(groups.contains(11) && groups.contains(14) && !groups.contains(19));

        choose(activity, 2, 12);
        // The download runs asynchronously, so the test settles until the map reports the copy
        // ready, for at most 10000 ms.
        assertTrue(Host.settleUntil(() -> cache().isReady(SONG1), 10000));
        CacheItem item = cache().getCacheItem(SONG1);
        assertTrue(item.persisted);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(item.path);
        // Copies are stored in an "audio" folder under the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertTrue(file.length() > 0);
        groups = groups(longPress(activity, 2));
        // Once downloaded, the menu offers 15 and 19 (clear cache) and drops the download entries
        // 11 and 12.
        assertTrue(groups.contains(15) && groups.contains(19) && !groups.contains(11) && !groups.contains(12));
        // A second launch draws fresh rows, so row 2 shows the downloaded label read from the map.
        RecyclerView list = Host.launch(Audio361060.class).get().findViewById(R.id.recycler);
        assertEquals(app.getString(R.string.audio_cache_state_downloaded),
                     ((TextView)list.getChildAt(2).findViewById(R.id.row_state)).getText().toString());

        // The cache file is written asynchronously, so its existence is awaited before it is read
        // back.
        assertTrue(Host.settleUntil(() -> app.getFileStreamPath("audio_cache.dat").exists(), 5000));
        CacheItem saved = AudioCacheLoader.read(app, "audio_cache.dat").getCacheItem(SONG1);
        assertTrue(saved.persisted);
        assertEquals(item.path, saved.path);
    }

    // Download and play: the PLAY intent reaches the player once the copy is saved, and
    // the player plays the copy
    @Test
    public void downloadAndPlayPlaysTheSavedCopy()
    {
        Audio361064 activity = Host.launch(Audio361064.class).get();
        choose(activity, 1, 11);
        AudioService player = Host.service(AudioService.class);
        // Group 11 on row 1 downloads SONG1 and then starts the player; isStreaming false shows
        // that the local copy is playing.
        assertTrue(Host.settleUntil(() -> player.isPlaying(), 10000));
        assertTrue(cache().isReady(SONG1));
        assertEquals(SONG1, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    // Cancel: a live stream is never offered for download; the endless stream is the one
    // download that runs long enough to be cancelled from its row
    @Test
    public void cancelStopsARunningDownload()
    {
        Audio361064 activity = Host.launch(Audio361064.class).get();
        List<Integer> groups = groups(longPress(activity, 0));
        // Row 0 of this screen is the live stream, so no download, download-and-play or cancel
        // entry is offered.
        assertFalse(groups.contains(11) || groups.contains(12) || groups.contains(13));

        // Started directly on the service because the menu offers no download for LIVE.
        cache().startDownload(LIVE);
        assertTrue(Host.settleUntil(() -> cache().getCacheItem(LIVE).state == CacheItem.CacheState.DOWNLOADING, 5000));
        choose(activity, 0, 13);
        assertTrue(Host.settleUntil(() -> cache().getCacheItem(LIVE).state == CacheItem.CacheState.CANCELLED, 5000));
        String path = cache().getCachePath(LIVE);
        // After the cancel, neither the finished file nor its ".part" file remains at the cache
        // path.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(cache().isReady(LIVE));
    }

    // Clear cache: the copy is deleted and the row offers the download again
    @Test
    public void clearCacheDeletesTheCopy()
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        cache().startDownload(SONG1);
        assertTrue(Host.settleUntil(() -> cache().isReady(SONG1), 10000));
        File file = new File(cache().getCachePath(SONG1));

        choose(activity, 2, 19);
        // Group 19 on row 2 clears SONG1: the file and its persisted mark disappear, and download
        // (12) is offered again.
        assertTrue(Host.settleUntil(() -> !cache().isReady(SONG1), 5000));
        assertFalse(file.exists());
        assertFalse(cache().getCacheItem(SONG1).persisted);
        assertTrue(groups(longPress(activity, 2)).contains(12));
    }

    // The cache across a restart: a cleared copy stays cleared, and a kept copy whose file went
    // behind the app's back shows as not downloaded
    @Test
    public void goneCopiesStayGoneAfterARestart() throws Exception
    {
        // Runs the restart check twice: first clearing the copy through the menu, then deleting
        // its file directly.
        for (boolean cleared : new boolean[] {true, false})
        {
            Audio361060 activity = Host.launch(Audio361060.class).get();
            cache().startDownload(SONG1);
            assertTrue(Host.settleUntil(() -> cache().isReady(SONG1), 10000));
            // Lets the pending cache-file write finish before the copy is cleared or deleted.
            Host.settle();
            if (cleared)
            {
                choose(activity, 2, 19);
                // Once choose has settled, the file on disk no longer marks SONG1 ready.
                assertFalse(AudioCacheLoader.read(app, "audio_cache.dat").isReady(SONG1));
            }
            else
            {
                assertTrue(new File(cache().getCachePath(SONG1)).delete());
            }
            Host.settle();

            // Host.restart followed by forgetMaps acts as a new process: the static registry is
            // emptied and the map is rebuilt from the cache file.
            Host.restart();
            forgetMaps();
            activity = Host.launch(Audio361060.class).get();
            // isCached shows the file has been loaded for SONG1; the row must still offer download
            // (12) and show no state text.
            assertTrue(Host.settleUntil(() -> cache().isCached(SONG1), 5000));
            Host.settle();
            assertTrue(groups(longPress(activity, 2)).contains(12));
            RecyclerView list = activity.findViewById(R.id.recycler);
            assertEquals("", ((TextView)list.getChildAt(2).findViewById(R.id.row_state)).getText().toString());
        }
    }

    // Resume and Rewind: a track left before its end keeps its position in the cache
    // file and starts there again, until its row is rewound
    @Test
    public void leftTrackStartsWhereItWasUntilRewound() throws Exception
    {
        Audio361064 activity = Host.launch(Audio361064.class).get();
        AudioService player = Host.service(AudioService.class);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rewind (group 18) is not offered before the track has a saved position.
        assertFalse(groups(longPress(activity, 1)).contains(18));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(Host.settleUntil(player::isPlaying, 5000));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Moves the seek bar to 5000 ms as a user would, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        Host.settle();
        // Tapping another row leaves SONG1 before its end, which is what stores its position.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(Host.settleUntil(() -> player.isPlaying() && SONG2.equals(player.getCurrentItem().uri), 5000));
        Host.settle();

        assertTrue(groups(longPress(activity, 1)).contains(18));
        // The saved progress must lie within 100 ms of 5000.
        assertEquals(5000, AudioCacheLoader.read(app, "audio_cache.dat").getCacheItem(SONG1).progress, 100);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(Host.settleUntil(() -> player.isPlaying() && SONG1.equals(player.getCurrentItem().uri), 5000));
        Host.settle();
        assertEquals(5000, player.getPosition(), 100);

        // Switches to row 2 first, so that row 1 is rewound while it is not playing.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.settle();
        choose(activity, 1, 18);
        // Rewind writes progress 0 to the cache file, and the next play starts from the beginning.
        assertEquals(0, AudioCacheLoader.read(app, "audio_cache.dat").getCacheItem(SONG1).progress);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(Host.settleUntil(() -> player.isPlaying() && SONG1.equals(player.getCurrentItem().uri), 5000));
        assertEquals(0, player.getPosition(), 100);
    }

    // CacheSyncTask: a copy deleted behind the map loses its mark, and the row that plays is
    // marked as streaming, since it no longer plays from a copy
    @Test
    public void syncDropsAMissingCopyAndMarksThePlayingItem()
    {
        ActivityController<Audio361060> controller = Host.launch(Audio361060.class);
        cache().startDownload(SONG1);
        assertTrue(Host.settleUntil(() -> cache().isReady(SONG1), 10000));
        // Deleting the file behind the map's back leaves the map claiming a ready copy.
        assertTrue(new File(cache().getCachePath(SONG1)).delete());

        controller.get().onTrackSelected(2);
        assertTrue(Host.settleUntil(() -> Host.service(AudioService.class).isPlaying(), 5000));
        // Cycling the screen through its lifecycle back to resumed triggers the cache sync.
        controller.pause().stop().restart().start().resume();
        // After the sync, the playing SONG1 shows STREAMING and is no longer persisted.
        assertTrue(Host.settleUntil(() -> cache().getCacheItem(SONG1).state == CacheItem.CacheState.STREAMING, 5000));
        assertFalse(cache().getCacheItem(SONG1).persisted);
    }

    // The cache file keeps every field; a download cut off with the app comes back queued
    @Test
    public void cacheFileRoundTrip() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCachedPath(SONG1, "/data/song1.mp3");
        map.setPersisted(SONG1, true);
        map.setProgress(SONG1, 1234);
        map.setStatus(SONG1, CacheItem.CacheState.PAUSED);
        // SONG2 is saved mid-download; reading turns DOWNLOADING back into QUEUED, while PAUSED is
        // kept as it was.
        map.setStatus(SONG2, CacheItem.CacheState.DOWNLOADING);
        AudioCacheSaver.write(app, "audio_cache.dat", map);

        AudioCacheMap read = AudioCacheLoader.read(app, "audio_cache.dat");
        CacheItem item = read.getCacheItem(SONG1);
        assertEquals("/data/song1.mp3", item.path);
        assertTrue(item.persisted && read.isReady(SONG1));
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(CacheItem.CacheState.QUEUED, read.getStatus(SONG2));
    }

    // A screen merges its own old cache file into the current one and deletes it
    @Test
    public void screenMergesItsOldCacheFile() throws Exception
    {
        File copy = new File(app.getCacheDir(), "song2.mp3");
        // An empty file suffices, since only its path is recorded in the old map.
        new FileOutputStream(copy).close();
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCachedPath(SONG2, copy.getPath());
        old.setPersisted(SONG2, true);
        AudioCacheSaver.write(app, "Audio361063_cache.dat", old);

        // Launching this screen should merge Audio361063_cache.dat into audio_cache.dat, delete
        // the old file, and write the merged one.
        Host.launch(Audio361063.class);
        assertTrue(Host.settleUntil(() -> cache().isReady(SONG2), 5000));
        assertEquals(copy.getPath(), cache().getCachePath(SONG2));
        assertTrue(Host.settleUntil(() -> !app.getFileStreamPath("Audio361063_cache.dat").exists(), 5000));
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isReady(SONG2));
        assertTrue(Host.settleUntil(() -> app.getFileStreamPath("audio_cache.dat").exists(), 5000));
        assertTrue(AudioCacheLoader.read(app, "audio_cache.dat").isReady(SONG2));
    }

    // The rows are drawn before the cache file is loaded: its load redraws them
    @Test
    public void rowsShowTheCopiesOfALoadedCacheFile() throws Exception
    {
        File copy = new File(app.getCacheDir(), "song1.mp3");
        new FileOutputStream(copy).close();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setCachedPath(SONG1, copy.getPath());
        saved.setPersisted(SONG1, true);
        AudioCacheSaver.write(app, "audio_cache.dat", saved);

        // The rows are drawn before the saved file loads, so the downloaded label is awaited
        // rather than checked once.
        RecyclerView list = Host.launch(Audio361060.class).get().findViewById(R.id.recycler);
        assertTrue(Host.settleUntil(() -> app.getString(R.string.audio_cache_state_downloaded).equals(
            ((TextView)list.getChildAt(2).findViewById(R.id.row_state)).getText().toString()), 5000));
    }

    // A download that finished for another cache file is recorded in that file
    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
    {
        // audio_cache.dat is made current so that the broadcast below names a different file.
        cache().setCurrentFile("audio_cache.dat");
        Host.settle();
        // Imitates the downloader's broadcast for a finished download addressed to
        // Audio361064_cache.dat.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
            new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .putExtra(PREFIX + "extra.FROM_URI", SONG2)
                .putExtra(PREFIX + "extra.TO_PATH", "/data/song2.mp3")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "Audio361064_cache.dat"));
        assertTrue(Host.settleUntil(() -> app.getFileStreamPath("Audio361064_cache.dat").exists(), 5000));

        CacheItem item = AudioCacheLoader.read(app, "Audio361064_cache.dat").getCacheItem(SONG2);
        assertTrue(item.persisted);
        assertEquals("/data/song2.mp3", item.path);
        // The entry goes only into that other file, not into the current map.
        assertFalse(cache().isCached(SONG2));
    }

    // A page where audio was asked for, and a missing file, end in ERROR with a message
    @Test
    public void refusedDownloadsEndInErrorWithAMessage()
    {
        String page = SERVER + "/7.html";
        String missing = SERVER + "/tracks/missing.mp3";
        cache().startDownload(page);
        cache().startDownload(missing);
        // Each refusal sends one error broadcast, so the test waits for two messages, for at most
        // 10000 ms.
        assertTrue(Host.settleUntil(() -> errors.size() == 2, 10000));

        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(page).state);
        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(missing).state);
        // The page is refused for its text/html type and the missing file for its 404; the
        // asserted order follows the order the downloads were started.
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        assertFalse(new File(cache().getCachePath(page)).exists());
    }

    // Without a usable cache directory nothing is downloaded
    @Test
    public void downloadPolicyRefusesWithoutACacheDirectory() throws Exception
    {
        AudioCacheService cache = cache();
        // A plain file named "audio" occupies the cache folder's path, so the folder cannot be
        // used.
        assertTrue(new File(app.getCacheDir(), "audio").createNewFile());

        assertFalse(DownloadPolicy.isAllowed());
        assertFalse(cache.startDownload(SONG1));
        Host.settle();
        assertFalse(cache.isCached(SONG1));
        // A refused download posts no foreground notification.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    private static AudioCacheService cache()
    {
        return Host.service(AudioCacheService.class);
    }

    /** What a long-press on the row builds. */
    private static ContextMenuBuilder longPress(Activity activity, int position)
    {
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // Waits until the adapter has a row at position, since the list is filled asynchronously.
        assertTrue(Host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position, 5000));
        // A redrawn list lays its rows out again on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu invokes the row holder's context-menu listener, filling the menu as a
        // real long-press would.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * Collects the group id of every menu entry in menu order, keeping duplicates.
     */
    private static List<Integer> groups(ContextMenuBuilder menu)
    {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
        {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Picks the last entry of the given group from the row's menu, dispatches it to the activity
     * as a context-item selection, then settles.
     */
    private static void choose(Activity activity, int position, int group)
    {
        ContextMenuBuilder menu = longPress(activity, position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry of group " + group, chosen);
        // The row's adapter position travels as the item id, so the entry must carry that
        // position.
        assertEquals(position, chosen.getItemId());
        activity.onContextItemSelected(chosen);
        Host.settle();
    }
}
