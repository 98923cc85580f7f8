package com.peldano.atifaslam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in app storage.
 * Started with startForegroundService, so it enters the foreground for each request.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The channel is AudioCacheService's, which starts this service.
        startForeground(R.id.audio_cache_save_notification,
                        new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.status_saving_cache))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.peldano.atifaslam.AudioCacheSaver.broadcast.ERROR";
        try
        {
            if (map != null)
            {
                write(this, filename, map);
                action = "com.peldano.atifaslam.AudioCacheSaver.broadcast.SAVED";
            }
        }
        catch (IOException | JSONException e)
        {
            // reported as ERROR: the old file stays as it was
        }
        reply(action, request);
    }

    void reply(String action, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    /**
     * Written whole to a temporary file first, so a failed write leaves the old file intact.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE))
        {
            out.write(bytes);
        }
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename)))
        {
            throw new IOException(filename);
        }
    }
}
