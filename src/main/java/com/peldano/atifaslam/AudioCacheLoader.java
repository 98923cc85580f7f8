package com.peldano.atifaslam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from app storage and registers its map with AudioCacheService under the
 * file's name before it reports LOADED, so the service finds the map when the report comes.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
        String action;
        try
        {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = "com.peldano.atifaslam.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e)
        {
            action = "com.peldano.atifaslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            action = "com.peldano.atifaslam.AudioCacheLoader.broadcast.ERROR";
        }
        // The request's extras go back, MERGE_AND_DELETE among them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
            {
                bytes.write(buffer, 0, n);
            }
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
