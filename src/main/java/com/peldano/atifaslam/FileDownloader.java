/*
 * Runs download requests one at a time on the IntentService worker thread, while cancels are
 * recorded on the main thread in cancelTimes, which the worker checks before connecting and
 * between reads. A download first checks for a cancel, then connects, accepts only HTTP 200 with a
 * MIME type not on the request's list, and streams the body into a ".part" file beside the target.
 * Only a complete body is renamed to the target path. Each request sends DOWNLOADING, periodic
 * PROGRESS and then exactly one of DOWNLOADED, CANCELLED or ERROR, except that a cancel or early
 * failure skips DOWNLOADING and PROGRESS.
 */
package com.peldano.atifaslam;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request over HTTP, in the order asked, and reports each step as a
 * local broadcast carrying the request's extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * When each uri was last cancelled: a cancel stops the downloads of that uri requested
     * before it, and none requested later.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here on the main thread, so it reaches the download that occupies the
     * worker now; it is still queued, so the service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel without a timestamp takes the current time, so it stops every request of that
        // uri stamped up to now.
        if (intent != null && "com.peldano.atifaslam.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
            if (fromUri != null)
            {
                // A later cancel of the same uri overwrites the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra("com.peldano.atifaslam.extra.TIMESTAMP",
                                                             System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // Downloads come without an action; a CANCEL did its work in onStartCommand
        if (request == null || request.getAction() != null)
        {
            return;
        }

        String fromUri = request.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
        // A request without a timestamp reads 0, so any recorded cancel of its uri stops it, since
        // every stored time is at least 0.
        long timestamp = request.getLongExtra("com.peldano.atifaslam.extra.TIMESTAMP", 0);
        // Checking before connecting means a download cancelled while queued never opens a
        // connection.
        if (isCancelled(fromUri, timestamp))
        {
            send(result("com.peldano.atifaslam.FileDownloader.broadcast.CANCELLED", request));
            return;
        }

        String toPath = request.getStringExtra("com.peldano.atifaslam.extra.TO_PATH");
        // The body is written to the ".part" file so the target path only ever holds a complete
        // download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            // A connect or read timeout raises an IOException and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.peldano.atifaslam.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any code other than 200, such as 206 or 304, ends in ERROR naming that code.
            if (code != HttpURLConnection.HTTP_OK)
            {
                fail(request, getString(R.string.download_error_http, code));
                return;
            }

            String type = connection.getContentType();
            // Parameters are cut and case folded, so "Audio/MPEG; charset=x" becomes "audio/mpeg";
            // a missing type gives an empty string.
            String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable =
                request.getStringArrayListExtra("com.peldano.atifaslam.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mime))
            {
                fail(request, getString(R.string.download_error_type, mime));
                return;
            }

            send(result("com.peldano.atifaslam.FileDownloader.broadcast.DOWNLOADING", request));
            // The mkdirs result is ignored; if the directory cannot be made, opening the stream
            // throws and the request ends in ERROR.
            part.getParentFile().mkdirs();
            // getContentLength gives -1 for an unknown length, so TOTAL_BYTES 0 means the size is
            // unknown.
            long total = Math.max(connection.getContentLength(), 0);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                long done = 0;
                // Starting at 0 makes the first chunk report at once, after which reports come at
                // most once per 500 ms.
                long lastReport = 0;
                for (int n; (n = in.read(buffer)) != -1; )
                {
                    // The check runs before each write, so a cancel stops within one 16 KB read
                    // and that last chunk is dropped.
                    cancelled = isCancelled(fromUri, timestamp);
                    if (cancelled)
                    {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (SystemClock.uptimeMillis() - lastReport >= 500)
                    {
                        lastReport = SystemClock.uptimeMillis();
                        send(result("com.peldano.atifaslam.FileDownloader.broadcast.PROGRESS", request)
                            .putExtra("com.peldano.atifaslam.extra.PROGRESS_BYTES", done)
                            .putExtra("com.peldano.atifaslam.extra.TOTAL_BYTES", total));
                    }
                }
            }

            if (cancelled)
            {
                // A cancelled download leaves no partial file behind.
                part.delete();
                send(result("com.peldano.atifaslam.FileDownloader.broadcast.CANCELLED", request));
            }
            else if (part.renameTo(new File(toPath)))
            {
                send(result("com.peldano.atifaslam.FileDownloader.broadcast.DOWNLOADED", request));
            }
            else
            {
                // A failed rename goes to the catch, which deletes the part file and sends ERROR.
                throw new IOException(getString(R.string.download_error_io, toPath));
            }
        }
        catch (IOException e)
        {
            part.delete();
            // Some IOExceptions have no message, so the exception's own text is sent instead.
            fail(request, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally
        {
            // This runs on every path, including the early returns after an HTTP or MIME failure.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // A cancel at time 1000 stops requests stamped 900 or 1000, but not one stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Every report carries the request's extras, so the receiver knows the uri, the path, the
     * cache file and what to do once the file is there.
     */
    private Intent result(String action, Intent request)
    {
        // A receiver's filter must list CATEGORY_DEFAULT to match these reports.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent)
    {
        // Reports stay inside the app's process and reach only receivers registered with
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void fail(Intent request, String message)
    {
        // The reason goes in ERROR_MESSAGE next to the request's own extras.
        send(result("com.peldano.atifaslam.FileDownloader.broadcast.ERROR", request)
            .putExtra("com.peldano.atifaslam.extra.ERROR_MESSAGE", message));
    }
}
