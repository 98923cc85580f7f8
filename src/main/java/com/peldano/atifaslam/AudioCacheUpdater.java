package com.peldano.atifaslam;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than AudioCacheService's current one:
 * in that file's registered map if there is one, else in the file itself.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra("com.peldano.atifaslam.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.peldano.atifaslam.extra.KEY");
        String action = "com.peldano.atifaslam.AudioCacheUpdater.broadcast.ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCachedPath(key, request.getStringExtra("com.peldano.atifaslam.extra.PATH"));
            map.setPersisted(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            write(this, filename, map);
            action = "com.peldano.atifaslam.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            // reported as ERROR
        }
        // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the request's other extras.
        reply(action, request);
    }
}
