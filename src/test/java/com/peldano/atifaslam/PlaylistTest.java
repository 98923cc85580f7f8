/*
 * Robolectric tests for the playlist screens and for the playlist managers, loader, expander and
 * adapter behind them. Before each test, a receiver is registered for the local broadcasts of the
 * Audio361060 manager and collects them into a list; after each test, the static current playlist
 * of every manager is cleared. Screen tests launch an activity through Host and poll with
 * Host.settleUntil until rows or a manager status reach the expected state. Other tests build a
 * four-track playlist from the bundled Audio361060 arrays and drive the manager's LOAD service
 * through load(), which returns the first broadcast that answers it.
 */
package com.peldano.atifaslam;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Tall enough for every row of a list to be laid out
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class PlaylistTest
{
    /**
     * Action and extra names are built from these prefixes, e.g. MANAGER60 + "broadcast.ERROR" for
     * the manager's error broadcast and EXTRA + "STATUS" for the status it reports.
     */
    private static final String PREFIX = "com.peldano.atifaslam.";
    private static final String MANAGER60 = PREFIX + "Audio361060.PlaylistManager.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000 = 86400000), used as the maximum age when
     * loading.
     */
    private static final long DAY = 86400000L;

    /**
     * The Robolectric application is the context for resources, private files and started services
     * in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in order of arrival by the receiver; load() clears it first, so index 0 is the answer
     * to that load.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            broadcasts.add(intent);
        }
    };

    /**
     * Runs before each test, so every broadcast sent during the test is caught.
     */
    @Before
    public void listen() throws Exception
    {
        Host.install();
        IntentFilter filter = new IntentFilter();
        // Only the Audio361060 manager's actions are heard; the results of the other two managers
        // are read through getStatus or readStatus instead.
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                                          "PLAYLIST_SAVED", "ERROR"})
        {
            filter.addAction(MANAGER60 + "broadcast." + action);
        }
        // An IntentFilter matches an intent only if it holds every category of that intent, so
        // broadcasts carrying the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // The managers keep their playlist in a static, which outlives a test
    @After
    public void forgetPlaylists()
    {
        // Each of the three managers is reset, so a later test starts with no current playlist.
        Audio361060_PlaylistManager.setCurrentPlaylist(null);
        Audio361063_PlaylistManager.setCurrentPlaylist(null);
        Audio361064_PlaylistManager.setCurrentPlaylist(null);
    }

    // The bundled list is built from its arrays at once; a long-press opens the track menu
    @Test
    public void bundledListShowsItsTracksAndOpensTheTrackMenu()
    {
        // launch returns an ActivityController, and get() gives the created activity.
        Audio361060 activity = Host.launch(Audio361060.class).get();
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // The bundled list has four tracks; because of the tall screen qualifier all of them are
        // laid out, so the child count reaches 4.
        assertTrue(Host.settleUntil(() -> list.getChildCount() == 4, 5000));

        // The titles and descriptions shown must match the resource arrays in order, row by row.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio361060_track_titles)),
                     column(list, R.id.row_title));
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio361060_track_descriptions)),
                     column(list, R.id.row_description));
        // Built without the manager: nothing was loaded, expanded or saved
        assertEquals(PlaylistStatus.UNKNOWN, Audio361060_PlaylistManager.getStatus(activity));
        // No playlist file is written either, because nothing was saved.
        assertFalse(new File(app.getFilesDir(), "Audio361060_playlist.json").exists());

        // Position 3 is the last of the four rows.
        View row = list.findViewHolderForAdapterPosition(3).itemView;
        assertTrue(row.performLongClick());
        // The long-press opens a dialog whose list adapter holds MenuItems; item 0 is the
        // track-info entry.
        ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        MenuItem info = (MenuItem)menu.getAdapter().getItem(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        // The group picks the action and the item id carries the row
        assertEquals(6, info.getGroupId());
        assertEquals(3, info.getItemId());
    }

    // Expandable list: the first open expands from the stand-in and saves; the next open loads the file
    @Test
    public void expandableListExpandsIsSavedAndNextTimeLoadsFromItsFile() throws Exception
    {
        ActivityController<Audio361063> first = Host.launch(Audio361063.class);
        RecyclerView list = (RecyclerView)first.get().findViewById(R.id.recycler);
        // Five rows are expected once expansion has finished, including tracks that the bundled
        // list does not hold.
        List<String> expanded = Arrays.asList("Bundled Song One", "Remote Song Two", "Remote Song Three",
                                              "Remote Untagged Song", "Stand-in Live Radio");
        // Saving follows expansion, so the wait covers both the rows and the SAVED status, with up
        // to 20 seconds allowed.
        assertTrue(Host.settleUntil(() -> column(list, R.id.row_title).equals(expanded) &&
                                          Audio361063_PlaylistManager.getStatus(first.get()) ==
                                          PlaylistStatus.SAVED, 20000));

        File file = new File(app.getFilesDir(), "Audio361063_playlist.json");
        // The saved JSON is checked for its id, folder and owner class, for the uri and type of
        // item 1, and for a timestamp less than a minute old.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("Audio361063/playlist_827309_681005_361063", saved.getString("id"));
        assertEquals("audio", saved.getString("folder"));
        assertEquals(Audio361063.class.getName(), saved.getString("ownerClassName"));
        assertEquals("http://localhost:8361/tracks/song2.mp3",
                     saved.getJSONArray("items").getJSONObject(1).getString("uri"));
        assertEquals("file", saved.getJSONArray("items").getJSONObject(1).getString("type"));
        assertTrue(System.currentTimeMillis() - saved.getLong("timestamp") < 60000);

        // The first screen is taken through pause, stop and destroy, and pending work is settled,
        // before the file is edited, so the edit is not overwritten.
        first.pause().stop().destroy();
        Host.settle();
        // A title only the file holds shows that the next open reads the file
        saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Item 2 is the third row; its title is replaced with one that can only come from the
        // file.
        saved.getJSONArray("items").getJSONObject(2).put("title", "Edited In The File");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }

        Audio361063 second = Host.launch(Audio361063.class).get();
        RecyclerView again = (RecyclerView)second.findViewById(R.id.recycler);
        assertTrue(Host.settleUntil(() -> column(again, R.id.row_title).contains("Edited In The File"), 20000));
        // The loaded list still holds five items.
        assertEquals(5, again.getAdapter().getItemCount());

        // The row of the current track shows the player's state
        again.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(Host.settleUntil(() -> "Playing".equals(column(again, R.id.row_state).get(1)), 5000));
        assertEquals(Arrays.asList("", "Playing", "", "", ""), column(again, R.id.row_state));
    }

    // Refresh expands again with the spinner on; an unreachable remote list ends it
    @Test
    public void refreshOfAnUnreachableRemoteListEndsInAnErrorAndStopsTheSpinner() throws Exception
    {
        Audio361064 activity = Host.launch(Audio361064.class).get();
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        // The status of this manager is read with readStatus rather than getStatus.
        assertTrue(Host.settleUntil(() -> Audio361064_PlaylistManager.readStatus(activity) ==
                                          PlaylistStatus.SAVED, 20000));
        List<String> shown = column(list, R.id.row_title);
        // This order is the expansion result, kept to prove that a failed refresh leaves the rows
        // as they were.
        assertEquals(Arrays.asList("Stand-in Live Radio", "Remote Song One", "Remote Song Two",
                                   "Remote Song Three", "Bundled Song Two"), shown);

        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        // Every fetch goes through a proxy that nothing serves, so the remote list is unreachable
        int closedPort = closedPort();
        // The default selector is saved because ProxySelector is JVM-wide; the finally block
        // restores it so later tests fetch directly.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                                                           new InetSocketAddress("localhost", closedPort)));
            }

            // Failed connections are ignored here; the expansion sees the failure itself.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e)
            {
            }
        });
        try
        {
            // Triggering the refresh item starts a new expansion, and a non-null action view shows
            // that the spinner is on.
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
            assertNotNull(refresh.getActionView());
            assertTrue(Host.settleUntil(() -> Audio361064_PlaylistManager.readStatus(activity) ==
                                              PlaylistStatus.ERROR_EXPANDING, 10000));
            // A last settle lets the UI handle the error before the spinner is checked to be gone
            // and the titles to be unchanged.
            Host.settle();
            assertNull(refresh.getActionView());
            assertEquals(shown, column(list, R.id.row_title));
        }
        finally
        {
            ProxySelector.setDefault(direct);
        }
    }

    // A list loaded while one of its tracks plays takes up that track: its row shows it, Next goes on
    @Test
    public void reopenedScreenGoesOnFromThePlayingTrack()
    {
        ActivityController<Audio361064> first = Host.launch(Audio361064.class);
        RecyclerView list = (RecyclerView)first.get().findViewById(R.id.recycler);
        // Five rows and a SAVED status mean that expansion and saving have both finished before a
        // track is played.
        assertTrue(Host.settleUntil(() -> list.getChildCount() == 5 &&
                                          Audio361064_PlaylistManager.readStatus(first.get()) == PlaylistStatus.SAVED, 20000));
        // Row 2 is the third track ("Remote Song Two" in the order checked above); playback of it
        // continues after the screen is destroyed.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.settle();
        first.pause().stop().destroy();
        Host.settle();

        Audio361064 again = Host.launch(Audio361064.class).get();
        RecyclerView rows = (RecyclerView)again.findViewById(R.id.recycler);
        // The reopened list marks row 2 as Playing; from index 2, Next moves to index 3, "Remote
        // Song Three".
        assertTrue(Host.settleUntil(() -> column(rows, R.id.row_state).equals(Arrays.asList("", "", "Playing", "", "")),
                                    10000));
        again.findViewById(R.id.next).performClick();
        Host.settle();
        assertEquals("Remote Song Three", ((TextView)again.findViewById(R.id.track_title)).getText().toString());
    }

    // The saved file keeps the list, its modes and when it was expanded, not when it was saved
    @Test
    public void loaderRoundTripAndItsFailures() throws Exception
    {
        Playlist playlist = bundled();
        // A fixed expansion time lets the test check that the loader's timestamp is this value
        // rather than the time of writing.
        playlist.expandedTime = 1234567L;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.metadata = "m";
        playlist.extras = "x";
        playlist.getItem(0).artist = "Asset Artist";
        // The file is written to the app's private files and then read back into a new loader.
        new Playlist.PlaylistLoader(playlist).write(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "round.json");
        assertFalse(loader.hasFailed());
        assertEquals(1234567L, loader.timestamp);
        Playlist read = loader.toPlaylist(app);
        // Besides equal content, the name, folder, modes, metadata and the artist of item 0
        // survive; options was never set, so it stays null.
        assertTrue(read.contentEquals(playlist));
        assertEquals(playlist.name, read.name);
        assertEquals("audio", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("m", read.metadata);
        assertNull(read.options);
        assertEquals("Asset Artist", read.getItem(0).artist);
        // The fourth bundled track keeps its live-stream type.
        assertTrue(read.getItem(3).type.isLiveStream());

        // Writing the read copy again still stores 1234567, so re-saving a loaded list does not
        // re-date it.
        new Playlist.PlaylistLoader(read).write(app, "round.json");
        loader = new Playlist.PlaylistLoader();
        loader.read(app, "round.json");
        assertEquals(1234567L, loader.timestamp);

        // Not a saved playlist: a quiet failure, no exception
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE))
        {
            // A JSON array that is opened and never closed cannot be parsed.
            out.write("{\"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        loader = new Playlist.PlaylistLoader();
        loader.read(app, "broken.json");
        assertTrue(loader.hasFailed());
        // After a failed read, toPlaylist gives null.
        assertNull(loader.toPlaylist(app));

        try
        {
            // A missing file throws FileNotFoundException; fail() is reached only if nothing is
            // thrown.
            new Playlist.PlaylistLoader().read(app, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
            // the manager reports NOT_FOUND
        }
    }

    // A saved list older than the maximum age, or dated in the future, is stale; age 0 takes any
    @Test
    public void managerLoadsFreshListsAndRefusesStaleOnes() throws Exception
    {
        Playlist playlist = bundled();
        // Age 25 hours against a maximum of 24 hours gives STALE, and the answer is the NOT_LOADED
        // broadcast.
        playlist.expandedTime = System.currentTimeMillis() - DAY - 3600000L;
        new Playlist.PlaylistLoader(playlist).write(app, "Audio361060_playlist.json");
        assertEquals("STALE", load(DAY).getStringExtra(EXTRA + "STATUS"));
        assertEquals(MANAGER60 + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());

        // Dated one hour in the future, the list is also refused as STALE.
        playlist.expandedTime = System.currentTimeMillis() + 3600000L;
        new Playlist.PlaylistLoader(playlist).write(app, "Audio361060_playlist.json");
        assertEquals("STALE", load(DAY).getStringExtra(EXTRA + "STATUS"));

        // Age 1 hour is within the day, so the list is LOADED, the status is FRESH and the current
        // playlist holds the same content.
        playlist.expandedTime = System.currentTimeMillis() - 3600000L;
        new Playlist.PlaylistLoader(playlist).write(app, "Audio361060_playlist.json");
        Intent loaded = load(DAY);
        assertEquals(MANAGER60 + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, Audio361060_PlaylistManager.getStatus(app));
        assertTrue(Audio361060_PlaylistManager.getCurrentPlaylist().contentEquals(playlist));

        // Dated 1 ms after the epoch, the list is still loaded when the intent from
        // createLoadIntent passes no maximum age.
        playlist.expandedTime = 1L;
        new Playlist.PlaylistLoader(playlist).write(app, "Audio361060_playlist.json");
        broadcasts.clear();
        app.startService(Audio361060_PlaylistManager.createLoadIntent(app, "Audio361060_playlist.json"));
        assertTrue(Host.settleUntil(() -> !broadcasts.isEmpty(), 5000));
        assertEquals(MANAGER60 + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());

        // With the file deleted, the load reports NOT_FOUND.
        new File(app.getFilesDir(), "Audio361060_playlist.json").delete();
        assertEquals("NOT_FOUND", load(DAY).getStringExtra(EXTRA + "STATUS"));

        // A file that is not a saved playlist ends each manager's load in ERROR_LOADING
        try (FileOutputStream out = app.openFileOutput("Audio361060_playlist.json", Context.MODE_PRIVATE))
        {
            // A lone brace is not a saved playlist, so the load reports ERROR_LOADING.
            out.write('{');
        }
        assertEquals("ERROR_LOADING", load(DAY).getStringExtra(EXTRA + "STATUS"));
        // The other two managers are given the same broken file; their results are checked through
        // their status, because the receiver does not hear their broadcasts.
        app.startService(Audio361063_PlaylistManager.createLoadIntent(app, "Audio361060_playlist.json"));
        app.startService(Audio361064_PlaylistManager.createLoadIntent(app, "Audio361060_playlist.json"));
        assertTrue(Host.settleUntil(() -> Audio361063_PlaylistManager.getStatus(app) == PlaylistStatus.ERROR_LOADING &&
                                          Audio361064_PlaylistManager.readStatus(app) == PlaylistStatus.ERROR_LOADING, 5000));
    }

    // Cancel unblocks an expansion waiting on a silent server, and its result is dropped
    @Test
    public void cancelledExpansionBuildsNothing() throws Exception
    {
        // Port 0 picks a free port; this server accepts connections but never answers.
        try (ServerSocket silent = new ServerSocket(0))
        {
            List<Socket> accepted = new ArrayList<>();
            // The acceptor takes one connection, reads the request line and keeps the socket open
            // without replying, so the fetch blocks waiting for an answer.
            Thread acceptor = new Thread(() ->
            {
                try
                {
                    // Counted once its request has arrived, so cancel always meets a fetch
                    // that waits for its answer
                    Socket socket = silent.accept();
                    new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    accepted.add(socket);
                }
                catch (Exception ignored)
                {
                    // closed at the end of the test
                }
            });
            acceptor.start();
            // A new expander is pending before expand is called.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            assertTrue(expander.isPending());
            // The expansion runs on its own thread because it blocks on the remote list after the
            // asset entry.
            Thread worker = new Thread(() -> expander.expand(
                    new String[]{"asset1.mp3", "http://localhost:" + silent.getLocalPort() + "/list.m3u"},
                    new String[]{"One", "List"}, new String[]{"", ""}, new String[]{"asset", "playlist"}));
            worker.start();
            // The test waits up to 5 seconds for the request to arrive before checking that the
            // expander is running.
            long deadline = System.currentTimeMillis() + 5000;
            while (accepted.isEmpty() && System.currentTimeMillis() < deadline)
            {
                Thread.sleep(10);
            }
            assertTrue(expander.isRunning());

            // After cancel, the worker must finish within 2 seconds, and the expander must be
            // cancelled, not running, and build nothing.
            expander.cancel();
            worker.join(2000);
            assertFalse(worker.isAlive());
            assertTrue(expander.isCancelled());
            assertFalse(expander.isRunning());
            assertNull(expander.build());
            // The accepted sockets are closed before the server socket is closed by
            // try-with-resources.
            for (Socket socket : accepted)
            {
                socket.close();
            }
        }
    }

    // A remote list that is missing or not served fails the whole expansion
    @Test
    public void remoteListThatCannotBeFetchedFailsTheExpansion() throws Exception
    {
        int closedPort = closedPort();
        // The first address points to a missing file on the local test server; the second points
        // to a port with no listener.
        for (String address : new String[]{"http://localhost:8361/missing.m3u",
                                           "http://localhost:" + closedPort + "/list.m3u"})
        {
            // expand runs on the test thread and returns the expander once it has finished.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[]{address}, new String[]{"List"}, new String[]{""}, new String[]{"playlist"});
            assertFalse(expander.isCancelled());
            // The address is the assertion message, so a failure shows which case went wrong.
            assertNull(address, expander.build());
        }
    }

    // Indexes out of range give nothing; automatic advance follows repeat and shuffle
    @Test
    public void indexesAndAdvance()
    {
        Playlist playlist = bundled();
        // The adapter is built over the same four-track list, so indexes 0 to 3 are valid and -1
        // and 4 are not.
        PlaylistAdapter adapter = new PlaylistAdapter(app, null, null, playlist, R.layout.audio_list_row_audio361060);
        for (int bad : new int[]{-1, 4})
        {
            assertNull(playlist.getItem(bad));
            assertNull(playlist.getUri(bad));
            assertNull(adapter.getItem(bad));
            assertFalse(playlist.isValidIndex(bad));
        }
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        // An out-of-range index is ignored, and the current index stays -1.
        playlist.setCurrentIndex(4);
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.isCurrentIndex(-1));
        assertEquals(-1, playlist.indexOfUri("http://localhost:8361/tracks/song9.mp3"));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        // At the last track, with the repeat mode the list starts with, an automatic advance stops
        // at 3; a manual one wraps to 0, and previous from 0 wraps back to 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        // ONE_TRACK keeps index 3 on an automatic advance, while an ERROR advance returns false.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        // A failed track is never repeated
        assertFalse(playlist.next(Playlist.AdvanceReason.ERROR));
        // ALL_TRACKS wraps from 3 to 0 automatically.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // A shuffled round plays every track once, starting from the current one
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // After shuffle, every advance must give a new index (add returns true) until next returns
        // false, so the round holds 4 distinct indexes.
        playlist.shuffle();
        Set<Integer> round = new HashSet<>(Arrays.asList(playlist.getCurrentIndex()));
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC))
        {
            assertTrue(round.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, round.size());

        // Only the Audio361064 arrays describe a list that needs expansion.
        assertFalse(Playlist.isExpandable(app, R.array.Audio361060_track_types, R.array.Audio361060_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio361064_track_types, R.array.Audio361064_track_files));
    }

    /**
     * Binds an ephemeral port, reads its number and closes the socket on return, so a later
     * connection finds no listener unless another socket takes the port in the meantime.
     */
    private static int closedPort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Builds the four-track Audio361060 list from its four resource arrays, with no network.
     */
    private Playlist bundled()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio361060/test", "Test")
                .fromResources(app, R.array.Audio361060_track_files, R.array.Audio361060_track_titles,
                               R.array.Audio361060_track_descriptions, R.array.Audio361060_track_types);
        return expander.build();
    }

    /**
     * Clears the broadcasts, starts the Audio361060 manager's LOAD service for its playlist file
     * with the given maximum age, and waits up to 5 seconds for the first answer.
     */
    private Intent load(long maxAge)
    {
        broadcasts.clear();
        // An explicit intent names the service class; the action and the two extras use the
        // manager's prefixes.
        Intent intent = new Intent(MANAGER60 + "action.LOAD", null, app, Audio361060_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audio361060_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        assertTrue(Host.settleUntil(() -> !broadcasts.isEmpty(), 5000));
        return broadcasts.get(0);
    }

    /**
     * Reads one string per laid-out child, in child order; a view that is not VISIBLE gives "", so
     * rows without a state read as empty.
     */
    private static List<String> column(RecyclerView list, int viewId)
    {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView view = (TextView)list.getChildAt(i).findViewById(viewId);
            texts.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return texts;
    }
}
