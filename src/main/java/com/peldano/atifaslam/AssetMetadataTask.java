/*
 * Reads the tags of the first asset descriptor passed in and hands the result to the listener. An
 * IOException while opening or reading yields null instead of an exception, and the stream is
 * closed either way.
 */
package com.peldano.atifaslam;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of a bundled asset.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    AssetMetadataTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        try
        {
            InputStream in = files[0].createInputStream();
            try
            {
                // Only files[0] is read; any further descriptors are ignored, and its length goes
                // with the stream.
                return readTags(in, files[0].getLength());
            }
            finally
            {
                // Closing the stream closes the descriptor too.
                in.close();
            }
        }
        catch (IOException e)
        {
            // A failed read returns null rather than throwing.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
