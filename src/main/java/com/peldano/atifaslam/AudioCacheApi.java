/*
 * Declares the cache operations clients call: setting a key's state, progress and kept flag,
 * starting, cancelling or deleting downloads, merging a named file, querying a key's item and
 * path, and choosing the current cache file.
 */
package com.peldano.atifaslam;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients.
 */
public interface AudioCacheApi
{
    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int progress);

    void setPersisted(String key, boolean value);

    boolean startDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void mergeAndDelete(String filename);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    boolean isReady(String key);

    String getCachePath(String key);

    void setCurrentFile(String filename);
}
