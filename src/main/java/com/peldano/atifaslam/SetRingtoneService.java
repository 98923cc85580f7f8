/*
 * Runs on the IntentService worker thread. It picks the public folder and label from the requested
 * sound type, then opens the track. It inserts a MediaStore audio row flagged for that type,
 * streams the bytes into it, and makes the new row the system default for the type. Success or
 * failure is reported twice: as a local broadcast carrying only the action, and as a long toast
 * posted to the main thread. openTrack chooses the source: a bundled asset, a cached copy, or an
 * HTTP download.
 */
package com.peldano.atifaslam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder of a sound type and makes it that type's default. The
 * screens' receivers do nothing with the result, so the service shows it as a toast too.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * AUDIO_ITEM holds a parcelable AudioItem, AUDIO_FOLDER an optional asset sub-folder, and
     * RINGTONE_TYPE a RingtoneManager type; RINGTONE_SET and ERROR are the broadcast actions.
     */
    public static final String AUDIO_ITEM = "com.peldano.atifaslam.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.peldano.atifaslam.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.peldano.atifaslam.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.peldano.atifaslam.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.peldano.atifaslam.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type falls back to ringtone, and any type other than notification or alarm
        // keeps the ringtone folder and label.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int labelId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            labelId = R.string.notification_sound;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            labelId = R.string.alarm_sound;
        }

        String action;
        String message;
        // The input stream is closed on leaving the block, whether the copy succeeded or failed.
        try (InputStream in = openTrack(item, intent.getStringExtra(AUDIO_FOLDER)))
        {
            // MediaStore files the copy in the public folder of its kind and marks it as such, so
            // the system's sound pickers list it too.
            ContentValues values = new ContentValues();
            // The display name is the last path segment of the item's URI, so a track ending in
            // song1.mp3 is stored as song1.mp3.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                       type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row. Turning that into an
            // IOException sends it down the shared error path.
            if (uri == null)
            {
                throw new IOException(getString(R.string.error_media_store));
            }

            try (OutputStream out = getContentResolver().openOutputStream(uri))
            {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8192-byte chunks until read returns -1 at end of stream. The output
                // stream is closed before the row becomes the default.
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }

            // Writing the system default may throw SecurityException, which is caught below
            // together with I/O errors.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
            message = getString(R.string.ringtone_set, item.title, getString(labelId));
        }
        catch (IOException | SecurityException e)
        {
            action = ERROR;
            message = getString(R.string.unable_to_set_sound, getString(labelId), e.getMessage());
        }

        // The broadcast carries no extras and stays inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                                                                  .addCategory(Intent.CATEGORY_DEFAULT));
        final String text = message;
        // onHandleIntent runs on a worker thread and a Toast needs a looper, so the toast is
        // posted to the main thread. text is a final copy because message is assigned in two
        // branches and the anonymous Runnable cannot capture it.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A bundled asset, else the downloaded copy, else the remote file itself.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        // Assets are opened by relative path, prefixed with folder when it is non-empty; folder
        // "sounds" and uri "a.mp3" give "sounds/a.mp3".
        if (item.isAsset())
        {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }

        // Every screen makes audio_cache.dat the cache service's current file.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached copy is used only if the map says it is ready and the file still exists;
        // otherwise the track is fetched over the network.
        if (cache != null && cache.isReady(item.uri) && new File(cache.getCachePath(item.uri)).isFile())
        {
            return new FileInputStream(cache.getCachePath(item.uri));
        }

        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        // getResponseCode performs the request, and any status other than 200 becomes an
        // IOException naming the URI and code.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            connection.disconnect();
            throw new IOException(item.uri + ": HTTP " + code);
        }

        // The caller's try-with-resources closes this stream; the connection itself is not
        // disconnected here.
        return connection.getInputStream();
    }
}
