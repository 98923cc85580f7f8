package com.peldano.atifaslam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri. Used from the main thread, the
 * screens' CacheSyncTask and the saver's worker thread, so every access holds the map's lock.
 */
public class AudioCacheMap
{
    public interface ItemDeleteListener
    {
        void onItemDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Set by AudioCacheService.onCreate: maps are made where no Context is at hand.
     */
    static volatile String directory = "";

    public ItemDeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(ItemDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's entries win: they are the newer ones. A downloaded copy that an absorbed
     * entry no longer points at is deleted.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> absorbed;
        synchronized (other)
        {
            absorbed = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : absorbed.entrySet())
        {
            CacheItem old;
            synchronized (this)
            {
                old = items.put(entry.getKey(), entry.getValue());
            }
            if (old != null && old.path != null && old.path.length() > 0 &&
                !old.path.equals(entry.getValue().path) && new File(old.path).exists())
            {
                boolean success = new File(old.path).delete();
                if (deleteListener != null)
                {
                    deleteListener.onItemDeleted(entry.getKey(), old.path, success);
                }
            }
        }
    }

    public synchronized boolean isCached(String key)
    {
        return key != null && items.containsKey(key);
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheState status)
    {
        synchronized (this)
        {
            obtain(key).state = status;
        }
        if (statusListener != null)
        {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPersisted(String key, boolean persisted)
    {
        obtain(key).persisted = persisted;
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public synchronized void setCachedPath(String key, String path)
    {
        obtain(key).path = path;
    }

    /**
     * A downloaded copy that is kept, with a path: every finished download is marked kept, and
     * CacheSyncTask drops the mark when the file is gone. Whether the file is still there is for
     * the caller to check.
     */
    public synchronized boolean isReady(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.persisted && item.path != null && item.path.length() > 0;
    }

    public synchronized String getCachePath(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : null;
    }

    public synchronized CacheItem getCacheItem(String key)
    {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        return getCacheItem(key).state;
    }

    public String getDirectory()
    {
        return directory;
    }

    /**
     * The uri's hash keeps two tracks with the same file name apart; the name keeps the
     * extension, which tells the player the format.
     */
    public String makeCachePath(String uri)
    {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + name).getPath();
    }

    synchronized JSONObject toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                .put("persisted", item.persisted).put("path", item.path != null ? item.path : "")
                .put("progress", item.progress));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.obtain(entry.getString("key"));
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            // A download cut off with the app is queued again, so CacheSyncTask resumes it.
            if (item.state == CacheItem.CacheState.DOWNLOADING)
            {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.persisted = entry.getBoolean("persisted");
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
