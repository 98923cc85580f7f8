/*
 * Drives AudioService and the Audio361060 screen through Host: each command reaches the service as
 * a started intent that Host.settle runs, and advancing the main looper's clock makes tracks
 * progress and end. Before each test, a local broadcast receiver starts collecting state names and
 * error messages in arrival order. A MediaPlayer create listener also records every player made,
 * so tests can assert on the order of states, on errors and on the data source chosen. Track
 * indices follow the bundled list: 0 and 1 are bundled songs, 2 is the remote song at SONG1, and 3
 * is the last track.
 */
package com.peldano.atifaslam;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    /**
     * Actions and extras are this prefix plus a suffix, e.g. PREFIX + "extra.STATE" for the state
     * name carried by a state broadcast.
     */
    private static final String PREFIX = "com.peldano.atifaslam.";
    private static final String SONG1 = "http://localhost:8361/tracks/song1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order and never cleared automatically; tests clear it or
     * compare only its tail.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Players in creation order; the tests read players.get(0) after later plays too, expecting
     * the service to keep using its first player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction()))
            {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
            else
            {
                // The filter admits only the state and error actions, so every other broadcast
                // that arrives here is an error.
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }
    };

    @Before
    public void listen()
    {
        Host.install();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // For a match, each category the broadcast carries must appear in the filter; this admits
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void forgetCache()
    {
        // Hands null for the cache file that the source test fills with its own map, so the next
        // test does not start with that copy registered.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    // Play: a row, then each control of the bar, on the bundled screen
    @Test
    public void tappedTrackPlaysAndTheControlsFollowThePlayer()
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        AudioService service = Host.service(AudioService.class);
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.settle();

        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Bundled Song One", text(activity, R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Host's media info provider gives every source 10000 ms, which shows as 0:10.
        assertEquals("0:10", text(activity, R.id.time_total));
        // The foreground notification opens the screen that owns the playlist
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio361060.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // The host's frames move the clock a little: positions are compared within a margin
        idle(3500);
        // 3500 ms reads 0:03 rather than 0:04, so the display truncates to whole seconds instead
        // of rounding.
        assertEquals("0:03", text(activity, R.id.time_current));
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        assertNear(3000, seekBar.getProgress());
        // Calls the listener as a user drag (fromUser true) to 6000 ms; the settle lets the
        // service seek before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        Host.settle();
        assertNear(6000, service.getPosition());
        assertEquals("0:06", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        // Kept to show the position does not move while paused, even as the clock advances below.
        int paused = service.getPosition();
        assertEquals("Paused", last(states));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(paused, service.getPosition());

        click(activity, R.id.play);
        assertEquals("Playing", last(states));
        assertNear(paused, service.getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(activity, R.id.next);
        assertEquals("Bundled Song Two", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals("Bundled Song One", text(activity, R.id.track_title));
        // Both next and prev prepare a new track, so the last two states are again Preparing then
        // Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states.subList(states.size() - 2, states.size()));

        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.settle();
        assertEquals("Stopped", last(states));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
        // A stopped service reports -1, not 0, as its position.
        assertEquals(-1, service.getPosition());
    }

    // Shuffle and repeat: the two buttons cycle the modes with a toast, reach the player and are kept
    @Test
    public void shuffleAndRepeatButtonsCycleTheModes()
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        AudioService service = Host.service(AudioService.class);

        // Parallel arrays: the i-th repeat click should show toasts[i] and set modes[i], cycling
        // OFF to ONE_TRACK to ALL_TRACKS and back to OFF from the starting mode.
        String[] toasts = {activity.getString(R.string.repeating_current_song),
                           activity.getString(R.string.repeating_all_songs),
                           activity.getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                                       Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++)
        {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Repeat moves from OFF to ONE_TRACK here, the mode the relaunched screen must keep.
        click(activity, R.id.indicator_repeat);

        // The modes must outlive the screen: shuffle, left on, now turns off, and repeat moves
        // from the kept ONE_TRACK to ALL_TRACKS.
        Audio361060 again = Host.launch(Audio361060.class).get();
        click(again, R.id.indicator_shuffle);
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(again, R.id.indicator_repeat);
        assertEquals(again.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode()
    {
        Playlist playlist = bundled();
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist);

        // OFF goes on, then stops after the last track
        play(2);
        finishTrack();
        assertEquals("Stand-in Live Radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());

        // ALL_TRACKS wraps at the end
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(3);
        finishTrack();
        assertEquals("Bundled Song One", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK plays the same track again from the start
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Cleared so the last assertion can show that a repeat of one track sends no state
        // broadcast.
        states.clear();
        finishTrack();
        assertEquals("Bundled Song One", service.getCurrentItem().title);
        // The same track restarts from about 0 and then advances: roughly 2000 after 2000 ms.
        assertNear(0, service.getPosition());
        idle(2000);
        assertNear(2000, service.getPosition());
        assertTrue(service.isPlaying());
        assertTrue(states.isEmpty());
    }

    @Test
    public void shuffleAdvancesByTheShuffledOrderAndTheUserByTheList()
    {
        Playlist playlist = bundled();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // Shuffled with the current index at 0, so the shuffled order starts from the track about
        // to play.
        playlist.shuffle();
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist);
        play(0);

        // Each round plays every track once, the first from the current one; over five rounds
        // an order other than the list's shows up (all five sequential: about 1 in 10^6)
        List<Integer> played = new ArrayList<>();
        played.add(0);
        // With four tracks this collects 20 indices; played[0] is the track started above.
        while (played.size() < 5 * playlist.size())
        {
            finishTrack();
            played.add(playlist.indexOf(service.getCurrentItem()));
        }
        boolean shuffled = false;
        for (int round = 0; round < 5; round++)
        {
            // Round r covers played[4r .. 4r+3]; e.g. round 2 is played[8..11], and it must hold
            // each index once.
            List<Integer> order = played.subList(round * 4, round * 4 + 4);
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
            // The four orders compared are the list's own order started at each track, so any
            // other permutation proves shuffling.
            shuffled |= !order.equals(Arrays.asList(0, 1, 2, 3)) && !order.equals(Arrays.asList(1, 2, 3, 0)) &&
                        !order.equals(Arrays.asList(2, 3, 0, 1)) && !order.equals(Arrays.asList(3, 0, 1, 2));
        }
        assertTrue(shuffled);

        int current = playlist.getCurrentIndex();
        command(service.getNextAction());
        // Next and previous follow the list, not the shuffled order: from current 3, next gives 0;
        // from current 0, next gives 1 and two previous steps give 3.
        assertEquals((current + 1) % 4, playlist.getCurrentIndex());
        command(service.getPreviousAction());
        command(service.getPreviousAction());
        assertEquals((current + 3) % 4, playlist.getCurrentIndex());
        assertEquals(playlist.getItem((current + 3) % 4), service.getCurrentItem());
    }

    @Test
    public void playResumesThePausedTrackWhereItWas()
    {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(bundled());
        play(0);
        idle(4000);
        // Paused near 4000 ms; the 3000 ms that follow must leave the position unchanged.
        command(service.getPauseAction());
        int paused = service.getPosition();
        assertNear(4000, paused);
        idle(3000);
        assertEquals(paused, service.getPosition());

        states.clear();
        // Index -1 asks to play without choosing a track, which resumes the paused one: only
        // Playing is sent, with no Preparing.
        play(-1);
        assertEquals(Arrays.asList("Playing"), states);
        assertNear(paused, service.getPosition());
        idle(1000);
        assertNear(paused + 1000, service.getPosition());

        // Another track while paused starts that one
        command(service.getPauseAction());
        play(1);
        // Since the clear: resume, pause, then a new track, which needs preparing first.
        assertEquals(Arrays.asList("Playing", "Paused", "Preparing", "Playing"), states);
        assertEquals("Bundled Song Two", service.getNowPlayingText());
    }

    // Play on a screen whose track another list is playing: the track plays on, the screen follows
    @Test
    public void playTakesOverTheTrackAnotherListIsPlaying()
    {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(bundled());
        // The service plays track 0 of a list built here, not the list the screen builds for
        // itself, so the screen shows play rather than pause.
        play(0);
        Audio361060 activity = Host.launch(Audio361060.class).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(activity, R.id.play);
        // The third state is a lone Playing with no Preparing, so the track that was already
        // playing continues without being prepared again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Playing"), states);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Bundled Song One", text(activity, R.id.track_title));
    }

    @Test
    public void failingSourceStopsAndBroadcastsAnError() throws IOException
    {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(bundled());
        // Robolectric throws this exception when a player is given SONG1 as its source, making
        // index 2 fail as soon as it is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SONG1), new IOException("refused"));
        play(2);
        // The error text is "Unable to play " followed by the track's title.
        assertEquals(Arrays.asList("Unable to play Remote Song One"), errors);
        assertEquals("Stopped", last(states));
        assertNull(service.getCurrentItem());

        // A source that fails while playing
        play(0);
        // Simulates an I/O failure reported by the player while track 0 is playing.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        Host.settle();
        assertEquals("Unable to play Bundled Song One", last(errors));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
    }

    @Test
    public void sourceIsTheAssetTheReadyCopyOrTheAddress() throws IOException
    {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(bundled());
        play(0);
        assertFalse(service.isStreaming());
        assertTrue(service.hasTrack());

        play(2);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(SONG1), shadowOf(players.get(0)).getDataSource());

        // A 16-byte file is enough to stand as the ready copy; its content is never checked.
        File copy = new File(app.getCacheDir(), "song1.mp3");
        try (FileOutputStream out = new FileOutputStream(copy))
        {
            out.write(new byte[16]);
        }
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setCachedPath(SONG1, copy.getPath());
        cacheMap.setPersisted(SONG1, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        // Stopped first, so the next play picks its source again and finds the copy.
        command(service.getStopAction());
        play(2);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(players.get(0)).getDataSource());

        // A cleared copy is streamed again
        assertTrue(copy.delete());
        command(service.getStopAction());
        play(2);
        assertTrue(service.isStreaming());
    }

    @Test
    public void downloadsPlayIntentReloadsItsPlaylist() throws Exception
    {
        Playlist saved = bundled();
        // Written under the file name the play intent's load intent reads, so the saved list can
        // be reloaded from disk.
        new Playlist.PlaylistLoader(saved).write(app, "Audio361060_playlist.json");
        AudioService service = Host.service(AudioService.class);
        Playlist other = bundled();
        // Each bundled() call builds a new object, and a different id marks it as another list
        // than the one being saved.
        other.id = "another list";
        service.setPlaylist(other);

        PendingIntent playIntent = playIntent(saved.id, 2, "Remote Song One");
        playIntent.send();
        // The play starts only after the list has been loaded through the pending intents, so this
        // waits up to 5000 ms instead of settling once.
        assertTrue(Host.settleUntil(service::isPlaying, 5000));
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("Remote Song One", service.getNowPlayingText());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // A list that cannot be loaded leaves the player as it was, with an error
        command(service.getStopAction());
        service.setPlaylist(other);
        // With the file gone, the load fails, and the player must stay stopped with the other
        // list.
        assertTrue(app.deleteFile("Audio361060_playlist.json"));
        playIntent(saved.id, 1, "Bundled Song Two").send();
        Host.settle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Bundled Song Two", last(errors));
        // A list delivered after the failed play must not replace the current list or start
        // playback.
        AudioService.onPlaylistLoaded(saved);
        Host.settle();
        assertTrue(service.isStopped());
        assertEquals(other, service.getPlaylist());
    }

    private PendingIntent playIntent(String playlistId, int index, String title)
    {
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", playlistId);
        intent.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio361060_PlaylistManager.getActionPrefix());
        intent.putExtra(PREFIX + "extra.TITLE", title);
        Intent load = Audio361060_PlaylistManager.createLoadIntent(app, "Audio361060_playlist.json");
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, RequestCodes.next(), load, 0));
        // Android reuses an existing PendingIntent, old extras included, when action, component
        // and request code match and flags are 0; the play intents here differ only in extras, so
        // they stay apart only if RequestCodes.next() returns different codes.
        return PendingIntent.getService(app, RequestCodes.next(), intent, 0);
    }

    private Playlist bundled()
    {
        // Built from the Audio361060 resource arrays, so track titles and order match the bundled
        // screen; each call returns a new playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio361060/test", "Test");
        return expander.fromResources(app, R.array.Audio361060_track_files, R.array.Audio361060_track_titles,
                                      R.array.Audio361060_track_descriptions, R.array.Audio361060_track_types)
            .build();
    }

    private void play(int index)
    {
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        // The index is read by the service as the track to play; -1 resumes the current track.
        app.startService(intent.putExtra(PREFIX + "extra.TRACK_INDEX", index));
        Host.settle();
    }

    private void command(String action)
    {
        app.startService(new Intent(action, null, app, AudioService.class));
        Host.settle();
    }

    private void finishTrack()
    {
        // Advancing the clock by the full media duration brings the player to its end, and the
        // settle lets the service handle that ending.
        idle(Host.MEDIA_DURATION);
        Host.settle();
    }

    private static void idle(long millis)
    {
        // Only the main looper's clock moves; started services are run by Host.settle, not here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(Audio361060 activity, int id)
    {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private static String text(Audio361060 activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static void assertNear(int expected, int actual)
    {
        // The margin is under 100 either way: expecting 3000, a value of 3099 passes and 3100
        // fails.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 100);
    }

    private static String last(List<String> values)
    {
        // Throws IndexOutOfBoundsException on an empty list, so a missing broadcast fails the test
        // here.
        return values.get(values.size() - 1);
    }
}
