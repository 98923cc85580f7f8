package com.peldano.atifaslam;

import java.io.File;

/**
 * Whether the download cache can work now. It asks no Context: the cache directory that
 * AudioCacheService set up is all it needs.
 */
public class DownloadPolicy
{
    /**
     * Downloads are kept only where the cache directory can be made and written.
     */
    public static boolean canStoreDownloads()
    {
        File dir = new File(AudioCacheMap.directory);
        return AudioCacheMap.directory.length() > 0 && (dir.isDirectory() || dir.mkdirs()) &&
            dir.canWrite();
    }

    /**
     * A resumed download lands in the same directory; a network failure ends it in ERROR.
     */
    public static boolean canResumeDownloads()
    {
        return canStoreDownloads();
    }

    public static boolean isAllowed()
    {
        return canStoreDownloads();
    }
}
