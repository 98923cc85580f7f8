/*
 * Drives the long-press Ringtone, Notification, Alarm and Share entries of the three playlist
 * screens, and also SetRingtoneService started directly, under Robolectric. Each test launches a
 * screen, picks an entry from a row's context menu by group id through longPress, and lets pending
 * work run with Host.settle. setUp registers a local receiver that appends every RINGTONE_SET or
 * ERROR action to results. assertDefault then expects exactly one RINGTONE_SET and reads back the
 * media entry that the system setting now points at, while assertNoSoundSet expects no report at
 * all. Each test grants or withholds storage permission and the write-settings app op before the
 * entry is chosen.
 */
package com.peldano.atifaslam;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Group ids of the row's context-menu entries, which entry matches against; ALARM is also the
     * permission request code the activity uses for that entry.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions broadcast by SetRingtoneService, in arrival order; assertDefault clears it after
     * each check, so one test can set several sounds in turn.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp()
    {
        Host.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Success and failure share one filter so both reach the same list; the DEFAULT category
        // is added so broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void forgetCache()
    {
        // Drops the map stored under this name through the static putCacheMap, so the map that
        // missingRemoteFileFailsUnlessDownloaded installs does not reach later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    // Ringtone: a bundled track becomes the ringtone, after the detour through the settings screen
    @Test
    public void ringtoneComesFromTheBundledAssetAfterTheSettingsScreen() throws IOException
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        // With the write-settings op refused, choosing Ringtone shows the explanation dialog
        // instead of setting anything.
        writeSettings(AppOpsManager.MODE_ERRORED);
        longPress(activity, 0, RINGTONE);
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                     ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming sends the user to the system screen for this package's write-settings
        // permission, read back as the next started intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.peldano.atifaslam"), settings.getData());

        // Granting the op and storage, then returning RESULT_OK for that same intent, lets the
        // activity carry on with the pending ringtone request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, AppCompatActivity.RESULT_OK, null);
        Host.settle();

        // The asset is read from the source tree relative to the working directory, so the test
        // must run from the module root.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/asset1.mp3")),
                          assertDefault(Settings.System.RINGTONE, IS_RINGTONE, Environment.DIRECTORY_RINGTONES));
        assertEquals("Bundled Song One is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    // The other screens: a bundled track as notification sound, a remote one as alarm
    @Test
    public void notificationAndAlarmSoundsAreCopiedAndSet() throws IOException
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio361063 expandable = Host.launch(Audio361063.class).get();
        // Row 0 of Audio361063 is a bundled track; its copy must match the asset byte for byte.
        longPress(expandable, 0, NOTIFICATION);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/asset1.mp3")),
                          assertDefault(Settings.System.NOTIFICATION_SOUND, IS_NOTIFICATION,
                                        Environment.DIRECTORY_NOTIFICATIONS));

        Audio361064 other = Host.launch(Audio361064.class).get();
        // Row 1 of Audio361064 is a remote file, set here as the alarm.
        longPress(other, 1, ALARM);
        // The stand-in's file, fetched over HTTP
        try (InputStream in = new URL("http://localhost:8361/tracks/song1.mp3").openStream())
        {
            assertArrayEquals(ByteStreams.toByteArray(in),
                              assertDefault(Settings.System.ALARM_ALERT, IS_ALARM, Environment.DIRECTORY_ALARMS));
        }
    }

    // Share from the long-press menu: a remote file's text carries its address, an asset's does not
    @Test
    public void shareSendsTheTracksText()
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        // Row 2 of Audio361060 is a remote file and row 0 an asset; each sharedText call consumes
        // the next started intent, so the two shares are read in order.
        longPress(activity, 2, SHARE);
        assertEquals("Listening to Remote Song One http://localhost:8361/tracks/song1.mp3", sharedText(activity));
        longPress(activity, 0, SHARE);
        assertEquals("Listening to Bundled Song One", sharedText(activity));
    }

    @Test
    public void liveStreamIsRefused()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio361064 activity = Host.launch(Audio361064.class).get();
        // Row 0 of Audio361064 is a live stream, which the activity refuses with a toast before
        // any service work, so no broadcast follows.
        longPress(activity, 0, NOTIFICATION);
        assertEquals("A live stream cannot be the notification sound", ShadowToast.getTextOfLatestToast());
        assertNoSoundSet(Settings.System.NOTIFICATION_SOUND);
    }

    @Test
    public void ringtoneWithoutTelephonyIsRefused()
    {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A phone type of NONE makes the row menu leave out Ringtone while Notification stays.
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio361063 activity = Host.launch(Audio361063.class).get();
        // Not offered, and refused when asked for all the same
        assertNull(entry(activity, 0, RINGTONE));
        assertNotNull(entry(activity, 0, NOTIFICATION));
        // A hand-made item with the Ringtone group goes straight to onContextItemSelected,
        // checking that the handler refuses as well and does not rely only on the menu hiding the
        // entry.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(RINGTONE);
        activity.onContextItemSelected(ringtone);
        Host.settle();
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNoSoundSet(Settings.System.RINGTONE);
    }

    @Test
    public void deniedStoragePermissionDropsTheRequest()
    {
        Audio361060 activity = Host.launch(Audio361060.class).get();
        // Storage permission is not granted here, so the activity asks for it with ALARM as
        // request code; a denied answer must drop the request without starting the service.
        longPress(activity, 0, ALARM);
        assertEquals(ALARM, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(ALARM, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle();
        assertNoSoundSet(Settings.System.ALARM_ALERT);
    }

    // A remote file the server lacks: an error, unless the cache holds a downloaded copy
    @Test
    public void missingRemoteFileFailsUnlessDownloaded() throws IOException
    {
        String uri = "http://localhost:8361/tracks/missing.mp3";
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Missing", "", AudioItem.TrackType.REMOTE_FILE))
            .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // Started with no screen at all; the failed download must give one ERROR, a toast naming
        // the address and the HTTP status, and an alarm setting that stays unset.
        app.startService(intent);
        assertTrue(Host.settleUntil(() -> !results.isEmpty(), 10000));
        assertEquals(Arrays.asList(SetRingtoneService.ERROR), results);
        assertEquals("Unable to set the alarm sound: " + uri + ": HTTP 404", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));

        // Second run: a cache entry for the same address, marked persisted and pointing at a
        // three-byte file, lets the service use that copy instead of the failing download, so the
        // alarm must hold exactly bytes 1, 2, 3.
        results.clear();
        File copy = new File(app.getCacheDir(), "missing.mp3");
        Files.write(copy.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setCachedPath(uri, copy.getPath());
        cache.setPersisted(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        app.startService(intent);
        assertArrayEquals(new byte[]{1, 2, 3},
                          assertDefault(Settings.System.ALARM_ALERT, IS_ALARM, Environment.DIRECTORY_ALARMS));
    }

    private void writeSettings(int mode)
    {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; in the first test this
        // decides whether the explanation dialog appears.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE))
            .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The long-press menu of a row, as the row builds it. */
    private static ContextMenuBuilder contextMenu(AppCompatActivity activity, int position)
    {
        // The row's view holder exists only once the list has been filled and laid out, so this
        // waits up to five seconds and fails otherwise.
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        assertTrue(Host.settleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu runs the row's own context-menu listener into the builder, giving the
        // entries a real long press would show.
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    private static MenuItem entry(AppCompatActivity activity, int position, int group)
    {
        ContextMenuBuilder menu = contextMenu(activity, position);
        // Returns the first entry with the group id, or null when the row offers none, as with
        // Ringtone on a device without telephony.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void longPress(AppCompatActivity activity, int position, int group)
    {
        MenuItem item = entry(activity, position, group);
        if (item == null)
        {
            fail("row " + position + " offers no entry of group " + group);
        }
        // Settling after the handler lets dialogs, permission requests and the started service run
        // before the caller checks anything.
        activity.onContextItemSelected(item);
        Host.settle();
    }

    /** The default of the kind is a MediaStore entry marked as that kind; returns its bytes. */
    private byte[] assertDefault(String setting, String kind, String directory) throws IOException
    {
        // The wait's result is not asserted: if nothing arrives, the next line fails on the empty
        // list, and an ERROR or a second report fails it too.
        Host.settleUntil(() -> !results.isEmpty(), 10000);
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), results);
        // Cleared so a later call in the same test waits for a fresh report.
        results.clear();
        // The setting holds the content URI of the media entry; querying its kind flag and
        // RELATIVE_PATH checks, for an alarm, that IS_ALARM is 1 and the path starts with the
        // Alarms directory.
        Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{kind, MediaStore.MediaColumns.RELATIVE_PATH},
                                                            null, null, null))
        {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
            assertTrue(cursor.getString(1).startsWith(directory));
        }
        // The stored bytes are returned so the caller can compare them with the source file.
        try (InputStream in = app.getContentResolver().openInputStream(uri))
        {
            return ByteStreams.toByteArray(in);
        }
    }

    /** The service never reports, so nothing was asked of it. */
    private void assertNoSoundSet(String setting)
    {
        // A one-second wait that must end with no broadcast, after which the setting must still be
        // unset.
        assertFalse(Host.settleUntil(() -> !results.isEmpty(), 1000));
        assertNull(Settings.System.getString(app.getContentResolver(), setting));
    }

    private static String sharedText(AppCompatActivity activity)
    {
        // Consumes the next started activity intent, which must be a send, and returns its text
        // extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

}
