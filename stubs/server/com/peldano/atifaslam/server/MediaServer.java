/*
 * Stand-in media server (stubs/): plays the part of the remote side of the track lists on this
 * machine, for the start and the tests. It serves MP3 files carrying ID3 tags, an endless live
 * stream that counts its open listeners, a SHOUTcast-style /7.html status line computed from that
 * stream's state, and a remote M3U playlist that expandable screens fetch. It is not part of the app.
 *
 * Run it alone: java stubs/server/com/peldano/atifaslam/server/MediaServer.java [port]
 */
package com.peldano.atifaslam.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class MediaServer
{
    public static final int PORT = 8361;
    public static final String STREAM_TITLE = "Stand-in Live Radio";
    private static final int MAX_LISTENERS = 100;
    private static final int BITRATE = 128;
    // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono, no CRC: 417 bytes a frame, about 26 ms each.
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC4};
    private static final int FRAME_LENGTH = 417;

    private static HttpServer server;

    private final Map<String, byte[]> tracks = new LinkedHashMap<>();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public MediaServer()
    {
        tracks.put("song1.mp3", mp3("Remote Song One", "Stand-in Artist", "First Album", "2015", 40));
        tracks.put("song2.mp3", mp3("Remote Song Two", "Stand-in Artist", "Second Album", "2017", 40));
        tracks.put("song3.mp3", mp3("Remote Song Three", "Other Artist", "Third Album", "2021", 40));
        tracks.put("untagged.mp3", mp3(null, null, null, null, 40));
    }

    /** Starts the server in this process unless something already listens on the port. */
    public static synchronized void ensureRunning()
    {
        if (server != null || isListening(PORT))
        {
            return;
        }
        try
        {
            server = new MediaServer().start(PORT);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("the stand-in media server cannot start", e);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        if (isListening(port))
        {
            System.out.println("A server already listens on port " + port);
            return;
        }
        new MediaServer().start(port);
        System.out.println("Stand-in media server on http://localhost:" + port + "/");
    }

    private static boolean isListening(int port)
    {
        try (Socket socket = new Socket("localhost", port))
        {
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public HttpServer start(int port) throws IOException
    {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r ->
        {
            Thread thread = new Thread(r, "media-server");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
        return http;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.startsWith("/tracks/") && tracks.containsKey(path.substring(8)))
            {
                sendFile(exchange, tracks.get(path.substring(8)));
            }
            else if (path.equals("/live"))
            {
                sendLive(exchange);
            }
            else if (path.equals("/7.html"))
            {
                send(exchange, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
            }
            else if (path.equals("/playlist.m3u"))
            {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/tracks/";
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n"
                        + "#EXTINF:1,Remote Song Two\n" + base + "song2.mp3\n"
                        + "#EXTINF:1,Remote Song Three\n" + base + "song3.mp3\n");
            }
            else
            {
                send(exchange, 404, "text/plain", "not found");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    synchronized String statusLine()
    {
        // Unlike a SHOUTcast server, whose status line reports whether a source is connected and
        // the title now playing, this stub always reports stream status 1 and the fixed
        // STREAM_TITLE, with the maximum fixed at MAX_LISTENERS.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + STREAM_TITLE;
    }

    private void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private void sendFile(HttpExchange exchange, byte[] data) throws IOException
    {
        int from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form bytes=N- is honoured here; a range with an end, such as
        // bytes=0-99, is ignored and the whole file goes out with status 200, whereas an HTTP
        // server that serves ranges would answer 206 with just those bytes.
        if (range != null && range.startsWith("bytes=") && range.endsWith("-"))
        {
            from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(exchange.getRequestMethod()))
        {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        exchange.getResponseBody().write(data, from, data.length - from);
    }

    private void sendLive(HttpExchange exchange) throws IOException
    {
        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", STREAM_TITLE);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] frame = frame();
            while (true)
            {
                out.write(frame);
                out.flush();
                Thread.sleep(26);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // The listener went away.
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }

    private static byte[] frame()
    {
        byte[] frame = new byte[FRAME_LENGTH];
        System.arraycopy(FRAME_HEADER, 0, frame, 0, FRAME_HEADER.length);
        return frame;
    }

    /** Silent MP3 frames, after an ID3v2.3 tag when any field is given. */
    static byte[] mp3(String title, String artist, String album, String year, int frames)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        textFrame(tag, "TIT2", title);
        textFrame(tag, "TPE1", artist);
        textFrame(tag, "TALB", album);
        textFrame(tag, "TYER", year);
        if (tag.size() > 0)
        {
            int size = tag.size();
            out.write('I');
            out.write('D');
            out.write('3');
            out.write(3);
            out.write(0);
            out.write(0);
            // Synchsafe size: seven bits a byte.
            out.write((size >> 21) & 0x7F);
            out.write((size >> 14) & 0x7F);
            out.write((size >> 7) & 0x7F);
            out.write(size & 0x7F);
            out.write(tag.toByteArray(), 0, size);
        }
        for (int i = 0; i < frames; i++)
        {
            out.write(frame(), 0, FRAME_LENGTH);
        }
        return out.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream tag, String id, String value)
    {
        if (value == null)
        {
            return;
        }
        byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
        int size = text.length + 1;
        tag.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
        tag.write(size >> 24);
        tag.write(size >> 16);
        tag.write(size >> 8);
        tag.write(size);
        tag.write(0);
        tag.write(0);
        tag.write(0);
        tag.write(text, 0, text.length);
    }
}
