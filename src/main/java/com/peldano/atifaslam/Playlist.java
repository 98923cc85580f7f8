package com.peldano.atifaslam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, shared by reference with AudioService: the service reads the current
 * index and the modes from the same object the screen changes.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode
    {
        // Remote playlist entries are fetched and replaced by their tracks
        AUTOMATIC
    }

    public enum AdvanceReason
    {
        // The user asked for the next track: move by the list's order
        MANUAL,
        // A track ended: repeat and shuffle apply
        AUTOMATIC,
        // A track failed: move on as at its end, but never repeat the failed track
        ERROR
    }

    /**
     * The assets folder the bundled tracks are packed in.
     */
    public static final String DEFAULT_FOLDER = "audio";

    public String id;
    public String name;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * The player's state, shown on the current track's row. Never null.
     */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String folder = DEFAULT_FOLDER;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public String ownerClassName;
    public String metadata;
    public String options;
    public String source;
    public String extras;
    /**
     * When the tracks were built (ms). Saving keeps it, so a saved list goes stale a day after
     * it was expanded rather than after it was last saved.
     */
    long expandedTime;

    // Never changed after construction, so a background thread may read it
    private final List<AudioItem> items;
    private int currentIndex = -1;
    // The play order of automatic advance in shuffle mode: indexes into items
    private int[] shuffleOrder;
    private final Random random = new Random();

    Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /**
     * True when a track of the arrays is a remote playlist, which must be fetched before the list
     * can be shown.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++)
        {
            String type = i < types.length ? types[i] : null;
            if (AudioItem.TrackType.of(type, files[i]) == AudioItem.TrackType.REMOTE_PLAYLIST)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The screens and the service change shared playlists from the main thread only; comparing
     * them from another thread could see a half-made change.
     */
    public static void checkState()
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Playlists are compared on the main thread only");
        }
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * -1 clears the current track; any other index out of range is ignored.
     */
    public synchronized void setCurrentIndex(int index)
    {
        if (index == -1 || isValidIndex(index))
        {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }

        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; uri != null && i < items.size(); i++)
        {
            if (uri.equals(items.get(i).uri))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Moves the current index on and returns true, or returns false and leaves it when automatic
     * advance reaches the end with repeat off.
     */
    public synchronized boolean next(AdvanceReason reason)
    {
        int count = items.size();
        if (count == 0)
        {
            return false;
        }

        if (reason == AdvanceReason.MANUAL)
        {
            currentIndex = (currentIndex + 1) % count;
            return true;
        }

        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
            isValidIndex(currentIndex))
        {
            return true;
        }

        boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            if (shuffleOrder == null || shuffleOrder.length != count)
            {
                shuffle();
            }

            int position = positionInOrder(currentIndex);
            if (position + 1 < count)
            {
                currentIndex = shuffleOrder[position + 1];
                return true;
            }

            if (!wrap)
            {
                return false;
            }

            // A new round plays the tracks in a new order
            shuffleOrder = randomOrder(count);
            currentIndex = shuffleOrder[0];
            return true;
        }

        if (currentIndex + 1 < count)
        {
            currentIndex++;
            return true;
        }

        if (!wrap)
        {
            return false;
        }

        currentIndex = 0;
        return true;
    }

    /**
     * Moves back by the list's order, from the first track to the last.
     */
    public synchronized boolean previous()
    {
        int count = items.size();
        if (count == 0)
        {
            return false;
        }

        currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Draws a new play order for automatic advance. The list's own order, which the rows show
     * and the user's next and previous follow, stays. The current track comes first, so the rest
     * of the round follows it.
     */
    public synchronized void shuffle()
    {
        int[] order = randomOrder(items.size());
        for (int i = 0; i < order.length; i++)
        {
            if (order[i] == currentIndex)
            {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }

        shuffleOrder = order;
    }

    private int[] randomOrder(int count)
    {
        int[] order = new int[count];
        for (int i = 0; i < count; i++)
        {
            order[i] = i;
        }

        for (int i = count - 1; i > 0; i--)
        {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }

        return order;
    }

    private int positionInOrder(int index)
    {
        for (int i = 0; i < shuffleOrder.length; i++)
        {
            if (shuffleOrder[i] == index)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * The same logical list: the same id, whatever its tracks or state. A list loaded from its
     * file matches the one expanded before it.
     */
    public boolean matches(Playlist other)
    {
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * The same list with the same tracks in the same order, on the same current track: the
     * screens move a list to the track the player is on only when this is false.
     */
    public boolean contentEquals(Object other)
    {
        if (!(other instanceof Playlist) || !matches((Playlist)other))
        {
            return false;
        }

        Playlist playlist = (Playlist)other;
        if (playlist.size() != size() || playlist.getCurrentIndex() != getCurrentIndex())
        {
            return false;
        }

        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(playlist.items.get(i)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Equal contents in the same play state: the same current track and shuffle order, so
     * shuffling one would leave the other behind.
     */
    public boolean isIdentical(Playlist other)
    {
        if (other == this)
        {
            return true;
        }

        if (!contentEquals(other))
        {
            return false;
        }

        return Arrays.equals(playState(), other.playState());
    }

    private synchronized int[] playState()
    {
        int[] order = shuffleOrder != null ? shuffleOrder : new int[0];
        int[] state = Arrays.copyOf(order, order.length + 2);
        state[order.length] = currentIndex;
        state[order.length + 1] = shuffleMode.ordinal();
        return state;
    }

    /**
     * Builds a playlist from the resource arrays, fetching the remote playlists among them when
     * asked to expand. Cancel may come from any thread.
     */
    public static class PlaylistExpander
    {
        private enum State
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 10000;

        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String folder = DEFAULT_FOLDER;
        public String metadata;
        public String options;
        public String source;
        public String extras;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private State state = State.PENDING;
        private HttpURLConnection connection;

        /**
         * The list takes the screen's title as its name.
         */
        public PlaylistExpander(Context context)
        {
            if (context instanceof Activity && ((Activity)context).getTitle() != null)
            {
                name = ((Activity)context).getTitle().toString();
            }
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the tracks as the arrays list them, remote playlists unfetched.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                        AudioItem.TrackType.of(at(types, i), files[i])));
            }

            return this;
        }

        /**
         * Takes the tracks in the arrays' order, each remote playlist replaced by the tracks it
         * lists. Fetches over the network, so it runs on a worker thread. A failed fetch fails
         * the whole expansion: build() then gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types)
        {
            synchronized (this)
            {
                if (state != State.PENDING)
                {
                    return this;
                }

                state = State.RUNNING;
            }

            try
            {
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.of(at(types, i), files[i]);
                    if (type == AudioItem.TrackType.REMOTE_PLAYLIST &&
                        expandMode == ExpandMode.AUTOMATIC)
                    {
                        items.addAll(fetch(files[i], at(descriptions, i)));
                    }
                    else
                    {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                                type));
                    }
                }

                finish(State.DONE);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                finish(State.FAILED);
            }

            return this;
        }

        /**
         * Reads an M3U list: "#EXTINF:<seconds>,<title>" names the entry that follows it, and a
         * length of -1 marks a live stream. Relative entries resolve against the list's address.
         */
        private List<AudioItem> fetch(String address, String description) throws IOException
        {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            synchronized (this)
            {
                if (state == State.CANCELLED)
                {
                    return tracks;
                }

                this.connection = connection;
            }

            try
            {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + code + " for " + address);
                }

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        String seconds = line.substring(8, comma >= 0 ? comma : line.length());
                        live = seconds.trim().startsWith("-");
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        String uri = new URL(url, line).toString();
                        if (title == null || title.length() == 0)
                        {
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }

                        tracks.add(new AudioItem(uri, title, description,
                                                 live ? AudioItem.TrackType.LIVE_STREAM :
                                                 AudioItem.TrackType.REMOTE_FILE));
                        title = null;
                        live = false;
                    }
                }

                reader.close();
            }
            catch (IOException e)
            {
                // A cancel disconnects the connection under the read; that is no failure
                if (!isCancelled())
                {
                    throw e;
                }
            }
            finally
            {
                synchronized (this)
                {
                    this.connection = null;
                }

                connection.disconnect();
            }

            return tracks;
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build()
        {
            synchronized (this)
            {
                if (state == State.FAILED || state == State.CANCELLED)
                {
                    return null;
                }
            }

            Playlist playlist = new Playlist(id, name, items);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.expandMode = expandMode;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.source = source;
            playlist.extras = extras;
            playlist.expandedTime = System.currentTimeMillis();
            return playlist;
        }

        public void cancel()
        {
            HttpURLConnection open;
            synchronized (this)
            {
                if (state != State.PENDING && state != State.RUNNING)
                {
                    return;
                }

                state = State.CANCELLED;
                open = connection;
            }

            // Unblocks a fetch waiting on the server
            if (open != null)
            {
                open.disconnect();
            }
        }

        public synchronized boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public synchronized boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public synchronized boolean isPending()
        {
            return state == State.PENDING;
        }

        private synchronized void finish(State end)
        {
            if (state == State.RUNNING)
            {
                state = end;
            }
        }

        private static String at(String[] values, int index)
        {
            return values != null && index < values.length ? values[index] : null;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files. The manager may set state
     * to CANCELLED from the main thread while a read runs on its worker thread.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the saved playlist was expanded (ms), as read().
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject data;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that cannot be
         * read. A file that is not a saved playlist fails quietly: hasFailed() tells.
         */
        public void read(Context context, String fileName) throws IOException
        {
            if (!enter(LoaderState.READING))
            {
                return;
            }

            String text;
            try
            {
                InputStream in = context.openFileInput(fileName);
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
                    {
                        bytes.write(buffer, 0, count);
                    }

                    text = bytes.toString("UTF-8");
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                leave(LoaderState.FAILED);
                throw e;
            }

            if (state == LoaderState.CANCELLED)
            {
                return;
            }

            try
            {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                json.getJSONArray("items");
                data = json;
                leave(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                leave(LoaderState.FAILED);
            }
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        /**
         * The playlist read() found, or null.
         */
        public Playlist toPlaylist(Context context)
        {
            if (data == null)
            {
                return null;
            }

            try
            {
                JSONArray array = data.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject json = array.getJSONObject(i);
                    AudioItem item = new AudioItem(json.getString("uri"), text(json, "title"),
                                                   text(json, "description"),
                                                   AudioItem.TrackType.of(text(json, "type"),
                                                                          json.getString("uri")));
                    item.album = json.optString("album");
                    item.artist = json.optString("artist");
                    item.year = json.optString("year");
                    items.add(item);
                }

                Playlist loaded = new Playlist(text(data, "id"), text(data, "name"), items);
                loaded.folder = text(data, "folder");
                loaded.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                loaded.expandMode = ExpandMode.valueOf(data.getString("expandMode"));
                loaded.ownerClassName = text(data, "ownerClassName");
                loaded.metadata = text(data, "metadata");
                loaded.options = text(data, "options");
                loaded.source = text(data, "source");
                loaded.extras = text(data, "extras");
                loaded.expandedTime = timestamp;
                return loaded;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes a whole new file and then swaps it in, so a reader never sees half a playlist.
         */
        public void write(Context context, String fileName) throws IOException
        {
            if (!enter(LoaderState.WRITING))
            {
                return;
            }

            try
            {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("expandMode", playlist.expandMode.name());
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("metadata", playlist.metadata);
                json.put("options", playlist.options);
                json.put("source", playlist.source);
                json.put("extras", playlist.extras);
                json.put("timestamp", playlist.expandedTime);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("type", item.type.code);
                    array.put(entry);
                }

                json.put("items", array);

                File target = context.getFileStreamPath(fileName);
                File temporary = new File(target.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temporary);
                try
                {
                    out.write(json.toString(2).getBytes("UTF-8"));
                    out.getFD().sync();
                }
                finally
                {
                    out.close();
                }

                if (!temporary.renameTo(target))
                {
                    throw new IOException("Cannot replace " + target);
                }

                leave(LoaderState.DONE);
            }
            catch (JSONException e)
            {
                leave(LoaderState.FAILED);
                throw new IOException(e);
            }
            catch (IOException | RuntimeException e)
            {
                leave(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isReading()
        {
            return state == LoaderState.READING;
        }

        public boolean isWriting()
        {
            return state == LoaderState.WRITING;
        }

        // A cancel that came first is kept
        private synchronized boolean enter(LoaderState next)
        {
            if (state == LoaderState.CANCELLED)
            {
                return false;
            }

            state = next;
            return true;
        }

        private synchronized void leave(LoaderState end)
        {
            if (state != LoaderState.CANCELLED)
            {
                state = end;
            }
        }

        private static String text(JSONObject json, String key)
        {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
