package com.peldano.atifaslam;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a remote file: the ID3v2 tag from its start, else the ID3v1 tag from its
 * last 128 bytes when the server sends a range, so the file itself is never downloaded whole.
 */
final class HttpMetadataTask extends MetadataTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    HttpMetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        try
        {
            URL url = new URL(urls[0]);
            int length;
            HttpURLConnection connection = open(url, null);
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return null;
                }
                TrackInfo info = readTags(connection.getInputStream(), -1);
                length = connection.getContentLength();
                if (info != null || length < 128)
                {
                    return info;
                }
            }
            finally
            {
                connection.disconnect();
            }

            connection = open(url, "bytes=" + (length - 128) + "-");
            try
            {
                byte[] tail = new byte[128];
                return (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL &&
                        readFully(connection.getInputStream(), tail) == 128) ? readId3v1(tail) : null;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
