package com.peldano.atifaslam;

/**
 * What the cache knows of one track: its download or play state, whether the user keeps a
 * downloaded copy, where that copy is, and the stored resume position.
 */
public class CacheItem
{
    /**
     * The names are broadcast in AudioCacheService's STATUS_CHANGE and saved in the cache file.
     */
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public volatile CacheState state = CacheState.NONE;
    public volatile boolean persisted;
    public volatile String path;
    public volatile int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
