/*
 * Tests the track-info dialog for live streams, bundled assets and remote files, the ID3 reader
 * MetadataTask.readTags, and how stream status fetches fail, are cancelled and survive recreation.
 * A dialog is requested either through a row's long-press menu or by setting pendingItem and
 * calling showDialog(3). awaitInfoDialog then waits for a showing support AlertDialog, which the
 * ProgressDialog shown during a fetch is not. Error and timing cases use extra HttpServer
 * instances on free ports whose /7.html returns a chosen status and page, optionally held back by
 * gate until the test counts it down. Each such server is kept in servers and stopped after the
 * test.
 */
package com.peldano.atifaslam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.peldano.atifaslam.server.MediaServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Address of MediaServer; rows are found by URIs under it, and its /7.html supplies the
     * expected status values.
     */
    private static final String BASE = "http://localhost:" + MediaServer.PORT;

    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Holds gated servers' replies; it opens only once, so after the first countDown every later
     * gated request answers at once.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @After
    public void stopServers()
    {
        // Opening the gate first lets a handler still waiting send its reply instead of sitting
        // out its ten-second timeout.
        gate.countDown();
        for (HttpServer server : servers)
        {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamShowsItsServerStatus()
    {
        Audio361064 screen = Host.launch(Audio361064.class).get();
        int row = rowOf(screen, BASE + "/live");

        Dialog progress = longPressTrackInfo(screen, row);
        // A ProgressDialog shows while the status page is fetched, and it must be gone once the
        // info dialog appears.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = awaitInfoDialog();
        assertFalse(progress.isShowing());

        // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
        String[] status = fetch(BASE + "/7.html").replaceAll("<[^>]*>", "").split(",", 7);
        String nl = System.getProperty("line.separator");
        // The page is stripped of tags and split into at most seven parts, so commas in the song
        // title stay in status[6]; for 4,1,6,50,5,96,Song the title reads name, blank line, Song,
        // and the listeners line uses 4 and 5.
        assertEquals("Stand-in Live Radio" + nl + nl + status[6], text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + nl +
                     screen.getString(R.string.metadata_current_listeners, status[0], status[4]) + nl +
                     screen.getString(R.string.metadata_peak_listeners, status[2]) + nl +
                     screen.getString(R.string.metadata_max_listeners, status[3]) + nl +
                     screen.getString(R.string.metadata_bitrate, status[5]),
                     text(info, R.id.shoutcast_text));
        assertEquals("The media server's live stream", text(info, R.id.description_text));
        // Tag fields do not apply to a stream, so they are GONE.
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text);

        // Audio361063 fills the fields and shows the dialog in two steps.
        Audio361063 other = Host.launch(Audio361063.class).get();
        longPressTrackInfo(other, rowOf(other, BASE + "/live"));
        info = awaitInfoDialog();
        assertEquals("Stand-in Live Radio" + nl + nl + status[6], text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void bundledAssetShowsItsTags()
    {
        Audio361060 screen = Host.launch(Audio361060.class).get();

        longPressTrackInfo(screen, rowOf(screen, "asset1.mp3"));
        Dialog info = awaitInfoDialog();

        // Artist, album and year come from the tags inside asset1.mp3; the description comes from
        // the track's AudioItem.
        assertEquals("Bundled Song One", text(info, R.id.title_text));
        assertEquals("Asset Artist", text(info, R.id.artist_text));
        assertEquals("Asset Album", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A tagged track that comes with the app", text(info, R.id.description_text));
        // The status field applies only to streams, so it is GONE for a file.
        assertHidden(info, R.id.shoutcast_text);
    }

    @Test
    public void remoteFileShowsItsTags()
    {
        Audio361063 screen = Host.launch(Audio361063.class).get();

        longPressTrackInfo(screen, rowOf(screen, BASE + "/tracks/song2.mp3"));
        Dialog info = awaitInfoDialog();

        assertEquals("Remote Song Two", text(info, R.id.title_text));
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
        assertEquals("Second Album", text(info, R.id.album_text));
        assertEquals("2017", text(info, R.id.year_text));
    }

    @Test
    public void filesWithoutTagsShowTitleAndDescriptionOnly()
    {
        Audio361060 bundled = Host.launch(Audio361060.class).get();
        longPressTrackInfo(bundled, rowOf(bundled, "asset2.mp3"));
        assertTitleAndDescriptionOnly(awaitInfoDialog(), "Bundled Song Two",
                                      "An untagged track that comes with the app");

        Audio361063 remote = Host.launch(Audio361063.class).get();
        longPressTrackInfo(remote, rowOf(remote, BASE + "/tracks/untagged.mp3"));
        assertTitleAndDescriptionOnly(awaitInfoDialog(), "Remote Untagged Song",
                                      "An untagged track from the media server");

        // An asset that cannot be opened: Audio361064 shows what the item itself holds.
        Audio361064 screen = Host.launch(Audio361064.class).get();
        // Called only to wait until the screen has loaded, before pendingItem is replaced.
        rowOf(screen, "asset2.mp3");
        screen.pendingItem = new AudioItem("missing.mp3", "Missing", "Not bundled",
                                           AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        // No background task is left pending, so the dialog shows at once with the item's own
        // title and description.
        assertNull(screen.pendingTask);
        assertTitleAndDescriptionOnly(awaitInfoDialog(), "Missing", "Not bundled");
    }

    @Test
    public void tagReaderReadsEachId3Version() throws Exception
    {
        // 2.2: three-letter frames; 2.4: synchsafe sizes, UTF-8 and a recording timestamp.
        TrackInfo v22 = MetadataTask.readTags(tag(2, 0, "TP1", "Artist", "TAL", "Album", "TYE", "1999"), -1);
        assertTags(v22, "Artist", "Album", "1999");
        TrackInfo v24 = MetadataTask.readTags(tag(4, 3, "TPE1", "\u00c4rtist", "TALB", "\u00c4lbum", "TDRC", "2021-05-01"), -1);
        // Only the year part of the TDRC timestamp is expected.
        assertTags(v24, "\u00c4rtist", "\u00c4lbum", "2021");

        // No ID3v2 tag: the ID3v1 tag in the last 128 bytes, read only when the length is known.
        byte[] file = new byte[1000];
        byte[] v1 = ("TAG" + pad("Title", 30) + pad("Old Artist", 30) + pad("Old Album", 30) + "1987")
            .getBytes(StandardCharsets.ISO_8859_1);
        // 872 is 1000 - 128, so the 97 bytes written fill the front of the last 128-byte block and
        // the rest of that block stays zero.
        System.arraycopy(v1, 0, file, 872, v1.length);
        assertTags(MetadataTask.readTags(new ByteArrayInputStream(file), 1000), "Old Artist", "Old Album", "1987");
        // The same bytes with length -1 give null, and a zero-filled file of known length holds
        // neither tag and gives null too.
        assertNull(MetadataTask.readTags(new ByteArrayInputStream(file), -1));
        assertNull(MetadataTask.readTags(new ByteArrayInputStream(new byte[1000]), 1000));
    }

    @Test
    public void streamServerErrorsShowTheTitleAndOnlyLastingOnesAreRemembered() throws Exception
    {
        Audio361060 screen = Host.launch(Audio361060.class).get();

        // A refusal may pass: the stream is asked again next time.
        String refusing = statusServer(503, "busy", false);
        // A 503 fails the fetch; the dialog falls back to the item's fields and the address is not
        // remembered, so the next request starts a new metadataTask.
        requestInfo(screen, refusing);
        assertTitleAndDescriptionOnly(awaitInfoDialog(), "Error stream", "A stream");
        assertNull(screen.lastBadUrl);
        requestInfo(screen, refusing);
        assertNotNull(screen.metadataTask);
        awaitInfoDialog();

        // A page that is no status line, and a server that cannot be reached, are remembered.
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 picks a free port; closing it leaves an address that refuses connections.
        String unreachable = "http://localhost:" + closed.getLocalPort() + "/live";
        closed.close();
        for (String stream : new String[]{statusServer(200, "<html><body>Welcome</body></html>", false), unreachable})
        {
            requestInfo(screen, stream);
            assertTitleAndDescriptionOnly(awaitInfoDialog(), "Error stream", "A stream");
            assertEquals(stream, screen.lastBadUrl);

            requestInfo(screen, stream);
            // A remembered address is not fetched again: no task starts, yet the dialog still
            // shows the item's fields.
            assertNull(screen.metadataTask);
            assertTitleAndDescriptionOnly(awaitInfoDialog(), "Error stream", "A stream");
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        Audio361060 screen = Host.launch(Audio361060.class).get();
        // Gated, so the fetch stays open until the test counts down, which leaves time to cancel
        // it.
        String stream = statusServer(200, "<html><body>1,1,1,10,1,64,Late</body></html>", true);

        Dialog progress = requestInfo(screen, stream);
        MetadataTask task = screen.metadataTask;
        // Cancelling the progress dialog must cancel the task and clear pendingItem.
        progress.cancel();
        Host.settle();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingItem);
        assertFalse(progress.isShowing());

        // Releasing the server lets the cancelled task finish; its result must not open the info
        // dialog, so the progress dialog stays the latest one.
        gate.countDown();
        Host.settleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED, 5000);
        Host.settle();
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * The short window leaves the dialog's text taller than its scroll view; ScrollView clamps
     * scrollTo to its content, so the offset of 30 holds only when there is room to scroll.
     */
    @Test
    @Config(qualifiers = "w360dp-h240dp")
    public void recreationBringsBackTheDialogItsScrollAndAPendingFetch() throws Exception
    {
        ActivityController<Audio361060> controller = Host.launch(Audio361060.class);
        Audio361060 screen = controller.get();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(rowOf(screen, "asset1.mp3")).itemView.performClick();
        // A separate final reference for the lambda, since screen is reassigned after recreation.
        Audio361060 playing = screen;
        assertTrue(Host.settleUntil(() -> !text(playing, R.id.track_title).isEmpty(), 5000));
        String trackTitle = text(screen, R.id.track_title);
        longPressTrackInfo(screen, rowOf(screen, BASE + "/live"));
        Dialog info = awaitInfoDialog();
        String title = text(info, R.id.title_text);
        info.findViewById(R.id.scrollview).scrollTo(0, 30);
        assertEquals(30, info.findViewById(R.id.scrollview).getScrollY());

        // recreate runs the full destroy and create cycle; the restored dialog must keep its title
        // and scroll offset, and the player its current track title.
        controller.recreate();
        Host.settle();
        screen = controller.get();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof AlertDialog && restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals(30, restored.findViewById(R.id.scrollview).getScrollY());
        assertEquals(trackTitle, text(screen, R.id.track_title));

        // A fetch still running when the screen is recreated starts again in the new one.
        restored.cancel();
        Host.settle();
        requestInfo(screen, statusServer(200, "<html><body>4,1,6,50,5,96,Resumed</body></html>", true));
        // No settle between request and recreate, so the old task is still waiting; metadataTask
        // is checked on the new instance from controller.get().
        controller.recreate();
        screen = controller.get();
        assertNotNull(screen.metadataTask);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Once the gate opens, the fetched page, whose last field is Resumed, fills the title and
        // the progress dialog closes.
        gate.countDown();
        Dialog fetched = awaitInfoDialog();
        assertFalse(progress.isShowing());
        assertTrue(text(fetched, R.id.title_text).endsWith("Resumed"));
        assertTrue(screen.showingTrackInfo);
    }

    /** The row of the track with this uri, once the screen's list holds it. */
    private static int rowOf(Activity screen, String uri)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // A one-element array lets the lambda pass the found row out, with -1 meaning not found
        // yet; the adapter may still be null before the screen sets it.
        int[] row = {-1};
        Host.settleUntil(() ->
        {
            PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            {
                if (uri.equals(adapter.getItem(i).uri))
                {
                    row[0] = i;
                    return true;
                }
            }
            return false;
        }, 10000);
        // Fails with the uri in the message when the list does not hold it within ten seconds.
        assertTrue(uri + " is listed", row[0] >= 0);
        return row[0];
    }

    /** Long-press on the row, then Track info; returns the dialog this shows. */
    private static Dialog longPressTrackInfo(Activity screen, int row)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // RecyclerView binds only rows near the visible area, so it scrolls there and settles
        // before asking for the view holder.
        list.scrollToPosition(row);
        Host.settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++)
        {
            // Track info is the entry of group 6; the loop keeps the last match.
            if (menu.getItem(i).getGroupId() == 6)
            {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull(trackInfo);
        screen.onContextItemSelected(trackInfo);
        // For a stream this is the ProgressDialog shown while its status is fetched.
        return ShadowDialog.getLatestDialog();
    }

    /** As the track menu does for a stream the playlists do not hold. */
    private static Dialog requestInfo(Audio361060 screen, String stream)
    {
        // LIVE_STREAM makes the screen fetch the status page; the title and description are what
        // the dialog falls back to when that fails.
        screen.pendingItem = new AudioItem(stream, "Error stream", "A stream", AudioItem.TrackType.LIVE_STREAM);
        screen.showDialog(3);
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog awaitInfoDialog()
    {
        // Waits for a showing support AlertDialog; the framework ProgressDialog is a different
        // class and never matches. The extra settle lets a screen that fills fields in a later
        // step finish before the dialog is returned.
        assertTrue("the info dialog shows", Host.settleUntil(() ->
        {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing();
        }, 10000));
        Host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** A stream server on its own port whose /7.html answers this; a gated one waits for the gate. */
    private String statusServer(int code, String page, boolean gated) throws Exception
    {
        // Port 0 gives each server its own free port, so several can run beside the media server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            try
            {
                if (gated)
                {
                    // Waits at most ten seconds, so a test that never opens the gate still gets a
                    // reply; on interruption the flag is restored and the reply is sent anyway.
                    gate.await(10, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            // The chosen status, such as 503, goes out with the page as its body whatever the
            // status.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        servers.add(server);
        // The status fetch for this /live address reaches the /7.html context on the same port.
        return "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    private static String fetch(String url)
    {
        try
        {
            // Reads the whole body as UTF-8; an IOException becomes an AssertionError so callers
            // need no throws clause.
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        }
        catch (java.io.IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds an ID3v2 tag followed by 200 zero bytes from pairs of frame id and text, each frame
     * sized as its encoded value plus one encoding byte. Version 2 writes three plain big-endian
     * size bytes after a three-letter id; other versions write four bytes of seven bits each, plus
     * two flag bytes. Encoding 3 writes values as UTF-8, anything else ISO-8859-1. Artist has size
     * 7, written 0,0,7 in 2.2 and 0,0,0,7 in the seven-bit form.
     */
    private static InputStream tag(int version, int encoding, String... frames) throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2)
        {
            byte[] value = frames[i + 1].getBytes(encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
            int size = value.length + 1;
            body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            if (version == 2)
            {
                body.write(new byte[]{(byte)(size >> 16), (byte)(size >> 8), (byte)size});
            }
            else
            {
                body.write(new byte[]{(byte)(size >> 21 & 0x7F), (byte)(size >> 14 & 0x7F), (byte)(size >> 7 & 0x7F),
                                      (byte)(size & 0x7F), 0, 0});
            }
            body.write(encoding);
            body.write(value);
        }
        // Sixteen zero bytes of padding follow the frames and count toward the header size.
        body.write(new byte[16]);
        int size = body.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The header size uses seven bits per byte as well: a body of 200 bytes is written
        // 0,0,1,72, since 200 is 1*128 + 72.
        file.write(new byte[]{'I', 'D', '3', (byte)version, 0, 0, (byte)(size >> 21 & 0x7F),
                              (byte)(size >> 14 & 0x7F), (byte)(size >> 7 & 0x7F), (byte)(size & 0x7F)});
        body.writeTo(file);
        file.write(new byte[200]);
        return new ByteArrayInputStream(file.toByteArray());
    }

    private static String pad(String value, int length)
    {
        // Appends length NUL characters and cuts to length, so Title becomes Title followed by 25
        // NULs and an overlong value is truncated.
        return (value + new String(new char[length])).substring(0, length);
    }

    private static void assertTags(TrackInfo info, String artist, String album, String year)
    {
        assertEquals(artist, info.artist);
        assertEquals(album, info.album);
        assertEquals(year, info.year);
    }

    private static void assertTitleAndDescriptionOnly(Dialog info, String title, String description)
    {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        assertHidden(info, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text);
        // Dismissed so the next awaitInfoDialog cannot return this dialog, which would otherwise
        // still be the latest showing one.
        info.dismiss();
    }

    private static void assertHidden(Dialog info, int... ids)
    {
        for (int id : ids)
        {
            // Hidden means GONE; a view left INVISIBLE fails.
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }
}
