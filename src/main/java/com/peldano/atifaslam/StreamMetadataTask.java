package com.peldano.atifaslam;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's server status from the SHOUTcast-style /7.html page of the stream's host
 * and port: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
 * songtitle.
 */
final class StreamMetadataTask extends MetadataTask<String, ListenerStats>
{
    interface PlaylistCallback
    {
        void onStatsLoaded(ListenerStats stats);

        /**
         * url is the stream's. code is the HTTP status of a refused request, or ERROR_UNREACHABLE
         * or ERROR_NOT_STATUS: those two will not change on a retry, so the screens remember url.
         * onStatsLoaded(ListenerStats.empty()) follows, so the track is shown without stats.
         */
        void onError(String url, int code);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_STATUS = -3;

    // A server that sends its stream in place of the page is not read past this.
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final PlaylistCallback callback;
    private String url;
    private int errorCode;

    StreamMetadataTask(PlaylistCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls)
    {
        url = urls[0];
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(url);
            connection = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                                      "/7.html"), null);
            // A SHOUTcast v1 server sends the page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                errorCode = code;
                return null;
            }

            ListenerStats stats = parse(readText(connection.getInputStream(), MAX_PAGE_BYTES));
            if (stats == null)
            {
                errorCode = ERROR_NOT_STATUS;
            }
            return stats;
        }
        catch (IOException e)
        {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats)
    {
        if (stats == null)
        {
            callback.onError(url, errorCode);
            stats = ListenerStats.empty();
        }
        callback.onStatsLoaded(stats);
    }

    /**
     * The status line in the page's body; null when the page holds none.
     */
    static ListenerStats parse(String page)
    {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        start = (start >= 0) ? start + 6 : 0;
        int end = lower.indexOf("</body>", start);
        String[] values = page.substring(start, (end >= 0) ? end : page.length()).trim()
            .split(",", 7);
        if (values.length < 7)
        {
            return null;
        }

        int[] numbers = new int[6];
        try
        {
            for (int i = 0; i < 6; i++)
            {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return null;
        }
        return new ListenerStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                                 numbers[5], values[6].trim());
    }
}
