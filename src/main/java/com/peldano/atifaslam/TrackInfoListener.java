package com.peldano.atifaslam;

interface TrackInfoListener
{
    /**
     * Called on the UI thread. info is null when the file holds no tags or could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
