/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService while a bound AudioCacheService tracks
 * downloaded and cached copies of each track. The playlist is built straight from resource arrays,
 * or, when it is expandable, loaded from a saved JSON file or expanded by the playlist manager
 * service, which answers through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers four receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters, so most service-dependent code must cope with a null or
 * not-yet-connected service. Shuffle and repeat modes persist in shared preferences and are pushed
 * onto both this screen's playlist and the service's copy. Track context menus lead to ringtone
 * setting (through a settings and storage permission chain), sharing, downloads and a track info
 * dialog filled by background metadata tasks.
 */
package com.peldano.atifaslam;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The three interfaces route taps on the control buttons to onClick, and row taps and row context
 * menus from the PlaylistAdapter to onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio361060 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
               PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen
     * named in the parent class list can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Holds the pending ringtone request while permission dialogs and the settings screen are
     * open: 1 means ringtone, 2 notification sound, 3 alarm sound, matching the context menu group
     * ids, and -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Row position of the track waiting for a ringtone permission, or -1. It is always set and
     * cleared together with permissionRequestCode, and onActivityResult continues only when both
     * are not -1.
     */
    private int pendingRingtoneTrack = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int swatchColor;
    private String statusText;
    private Toast toast = null;
    /**
     * Starting accent colour; applyColorTheme replaces it once the toolbar theme or the toolbar
     * swatch gives a colour.
     */
    private int accentColor = -1 ^ (1 << 29);
    private int dimmedColor = accentColor;
    /**
     * serviceBound turns true in playConnection.onServiceConnected; serviceBinding turns true as
     * soon as bindService is called. onStart binds only when both are false, and onStop unbinds
     * when either is true, so a connection that has not arrived yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag both adds its entry to the track context menu and lets onContextItemSelected act
     * on it, so clearing one removes the action in both places.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioService audioService;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled by every blink tick; the value after a tick decides what the next tick shows.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * metadata callbacks run on the main thread where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh menu item, or null before onCreateOptionsMenu runs or when the refresh action is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was null; onCreateOptionsMenu starts the
     * spinner from it, and it is kept across recreation through saved state.
     */
    private boolean refreshSpinning;
    /**
     * True when the playlist is expandable, so the Refresh action stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * refreshPlaylistView or by onServiceConnected, whichever first finds both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Whether the track resources describe a playlist that the playlist manager must load or
     * expand; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    /**
     * Resource id of the app name, looked up once in onCreate and used for the fallback share
     * text.
     */
    int appNameId = -1;
    /**
     * Set from the bindService result in onStart, so it can be true before cacheConnection has
     * connected; cacheService stays null until onServiceConnected.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private AudioCacheApi cacheMonitor;

    /**
     * The four receivers are created and registered in onStart and unregistered and nulled in
     * onStop; a null field is what tells onStart to register again.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The running cache sync, replaced by each startCacheSync call and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Called repeatedly by the BlinkTimer while playback is paused, flashing the current time
        // text.
        @Override
        public final void run()
        {
            // The visibility follows the flag before it flips, so starting from false the first
            // tick hides the text, the second shows it, and so on. Callers that stop the timer set
            // the view back to VISIBLE themselves because the last tick may have left it hidden.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable()
    {
        // Runs once, then keeps rescheduling itself on the seek bar one second later only while
        // the service reports it is playing, so a pause or stop ends the loop until updateSeekBar
        // posts it again.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the time text then reads
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to the cache service; the service object comes from the ServiceBinder's
     * serviceReference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder)
        {
            // The cache service is only usable after this line, which is why every cache action
            // elsewhere checks cacheService for null and falls back to sending an intent.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, then the screen-specific file name is
            // handed to mergeAndDelete, before any sync reads the cache entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio361060_cache.dat");
            // The sync runs only if the playlist is already present; otherwise refreshPlaylistView
            // starts it when the playlist arrives.
            startCacheSync();
        }

        // Only cacheBound and cacheMonitor are reset here; cacheService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheMonitor = null;
        }
    };
    /**
     * Texts shown by the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog puts
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean retainingInstance;
    /**
     * The metadata fetch in progress for the track info request, or null; the progress dialog's
     * cancel listener cancels it.
     */
    MetadataTask metadataTask;
    /**
     * The item whose track info was asked for. Saved in the instance state while set, so after
     * recreation onCreate knows a fetch was pending and onPrepareDialog for dialog 3 can start it
     * again.
     */
    AudioItem pendingItem;
    /**
     * URI of a stream for which listener statistics are not fetched again; isNotLastBadUrl
     * compares against it. It is saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True from showing dialog 2 until its OK button or a cancel; onPrepareDialog fills the dialog
     * only while it is set, and onCreate treats it as a reason to reload the playlist with a max
     * age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track info text, saved from the scroll view and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * ringtoneType is 1, 2 or 3 as in the context menu groups. Without the storage permission the
     * request code passed to requestPermissions is that same number, so onRequestPermissionsResult
     * can map it back to a RingtoneManager type and read the track from pendingRingtoneTrack.
     */
    private void requestStoragePermission(int ringtoneType, final int trackIndex)
    {
        // Recorded first so both the rationale dialog and the permission result can pick the
        // request up later.
        permissionRequestCode = ringtoneType;
        pendingRingtoneTrack = trackIndex;

        // Check whether the permission is already granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                               Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // If the permission isn't granted, see if we should show a
            // rationale for the request
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);
                // The rationale is shown before the system prompt when the user has already
                // declined once; only its OK button goes on to the system request.
                showPermissionDialog(message,
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public final void
                                         onClick(final DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // permissionRequestCode is read at click time; it
                                                     // still holds the ringtone type set above unless
                                                     // another request replaced it while the dialog was
                                                     // open.
                                                     ActivityCompat.
                                                         requestPermissions(Audio361060.this,
                                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                            permissionRequestCode);
                                                     break;

                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                     // Cancel or any other button drops the pending
                                                     // request, so a later permission result cannot set a
                                                     // ringtone nobody asked for any more.
                                                     permissionRequestCode = -1;
                                                     pendingRingtoneTrack = -1;
                                                     break;
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public final void
                                         onCancel(DialogInterface dialog)
                                         {
                                             // Dismissing the dialog with back or an outside touch
                                             // clears the request the same way as Cancel.
                                             permissionRequestCode = -1;
                                             pendingRingtoneTrack = -1;
                                         }
                                     });
            }
            else
            {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  ringtoneType);
            }
        }
        else
        {
            // The app already has the permission,
            // so we can set the ringtone
            switch (ringtoneType)
            {
                // Maps the menu code to the RingtoneManager type, e.g. code 2 becomes
                // TYPE_NOTIFICATION; an unknown code sets nothing but still clears the pending
                // request below.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending permission request
            permissionRequestCode = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        // The action string, the extras' keys and the file name must match what
        // Audio361060_PlaylistManager reads and what savePlaylist and expandPlaylist use.
        Intent intent = new Intent("com.peldano.atifaslam.Audio361060.PlaylistManager.action.LOAD", null,
                                   this, Audio361060_PlaylistManager.class);
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME",
                        "Audio361060_playlist.json");
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not a live stream and, for TYPE_RINGTONE only, that the device has a phone
     * radio; each failure shows a long toast and stops. Otherwise SetRingtoneService does the
     * work, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int trackIndex,
                               final int ringtoneType)
    {
        // The literal equals the value of Environment.MEDIA_MOUNTED; read-only or absent storage
        // fails this test.
        final boolean mediaMounted = "mounted".equals(Environment.getExternalStorageState());
        if (!mediaMounted)
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            AudioItem item = null;
            // An index outside the playlist leaves item null and ends in the could-not-get-item
            // toast.
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }

            if (item != null)
            {
                // A live stream has no finite file to copy, so it is refused before any service
                // call.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getRingtoneTypeLabel(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs telephony; notification and alarm sounds are still
                // set on devices without a phone radio.
                if (!hasTelephony() &&
                    ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // The folder travels with the item because the item's URI can be relative to it,
                // as in the asset path built in onPrepareDialog.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.peldano.atifaslam.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.peldano.atifaslam.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                intent.putExtra("com.peldano.atifaslam.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, which is
     * how onContextItemSelected finds both the action and the track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // The Track info entry is added only when the row has an item; the other
                    // entries are added even when it does not, and their handlers then show an
                    // error toast or do nothing.
                    menu.add(6, position, 0,
                             R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Hidden on devices without a phone radio, matching the check setAsRingtone makes.
                if (ringtoneMenuEnabled && hasTelephony())
                {
                    // Set as ringtone
                    menu.add(1, position, 0,
                             R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    // Set as notification sound
                    menu.add(2, position, 0,
                             R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    // Set as alarm sound
                    menu.add(3, position, 0,
                             R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    // Share
                    menu.add(4, position, 0,
                             R.string.audio_context_menu_share);
                }

                // Further entries come from CacheMenu.addTrackEntries; onContextItemSelected
                // handles the groups 11 to 19 besides the ones added here.
                CacheMenu.addTrackEntries(menu, position, playlist, cacheService, audioService);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateTrackContextMenu. An id of -1 goes to the
        // superclass untouched.
        int index = item.getItemId();
        if (index != -1)
        {
            // Every handled group returns true below even when its guard skips the action; unknown
            // groups go to the superclass.
            switch (item.getGroupId())
            {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // From Android M on, setting a ringtone needs the Modify system settings
                        // permission first; the storage permission is checked only after that one
                        // is granted, in this call or in onActivityResult.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled)
                    {
                        // shareIntent stays null on any error, so only a successful lookup starts
                        // the share chooser.
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String desc = buildTrackDescription(audioItem);
                                // buildTrackDescription returns an empty string for an item with
                                // neither title nor URI; the share then just names the app.
                                if (desc.length() == 0)
                                {
                                    desc = getString(R.string.listening_to,
                                                     ColorHelper.getAppName(this,
                                                                            appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                                     desc);
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // The progress dialog (id 3) is shown first; its onPrepareDialog reads pendingItem
                // and starts the right metadata task, so pendingItem must be set before
                // showDialog.
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download the selected item and play it
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // A fresh request code for each PendingIntent keeps it from matching
                            // an earlier one, which would otherwise be reused with its old extras
                            // because PendingIntent extras do not take part in matching.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String name = audioItem.title;
                            Intent playIntent = new Intent("com.peldano.atifaslam.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                            // The play intent carries everything the service needs to start this
                            // track later without the activity: the index, player type 0, the
                            // playlist id, the manager's action prefix, the title when there is
                            // one, and a pending load intent for the playlist file.
                            playIntent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio361060_PlaylistManager.getActionPrefix());
                            if (name != null && !name.isEmpty())
                            {
                                playIntent.putExtra("com.peldano.atifaslam.extra.TITLE", name);
                            }
                            // Passed as a PendingIntent so the playlist can be loaded again from
                            // the saved file when the download finishes, even if this screen is
                            // gone.
                            Intent loadIntent = Audio361060_PlaylistManager.createLoadIntent(this,
                                                                                          "Audio361060_playlist.json");
                            playIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                                         RequestCodes.next(),
                                                                         loadIntent,
                                                                         0));

                            // This PendingIntent is handed to the cache service, which is expected
                            // to fire it after downloading, starting playback.
                            PendingIntent appIntent = PendingIntent.getService(this,
                                                                               requestCode,
                                                                               playIntent,
                                                                               0);
                            if (appIntent != null)
                            {
                                // With the cache service bound the download starts through a
                                // direct call; otherwise the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY true and the play intent attached.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri,
                                                          false,
                                                          true,
                                                          appIntent);
                                }
                                else
                                {
                                    final Intent cacheIntent = new Intent("com.peldano.atifaslam.AudioCache.action.DOWNLOAD",
                                                                          null,
                                                                          getApplicationContext(),
                                                                          AudioCacheService.class);
                                    cacheIntent.putExtra("com.peldano.atifaslam.extra.FROM_URI",
                                                         audioItem.uri);
                                    cacheIntent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY",
                                                         true);
                                    cacheIntent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY_INTENT",
                                                         appIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                // Error starting service
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the selected item
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                        {
                            // Download without playback: a direct call when bound, else a DOWNLOAD
                            // intent whose AUTOPLAY extra is false and which carries no play
                            // intent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                final Intent cacheIntent = new Intent("com.peldano.atifaslam.AudioCache.action.DOWNLOAD",
                                                                      null,
                                                                      getApplicationContext(),
                                                                      AudioCacheService.class);
                                cacheIntent.putExtra("com.peldano.atifaslam.extra.FROM_URI",
                                                     audioItem.uri);
                                cacheIntent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY",
                                                     false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null &&
                        cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Plain play and play of a local copy share the same path through playTrack.
                case 14:
                    // Play
                case 15:
                    // Play local item
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        // Pause (16) and Stop (17) act only on the row the service is playing from
                        // this playlist; auto advance is turned off and idleCount reset before the
                        // command is sent.
                        audioService.idleCount = 0;
                        audioService.setAutoAdvance(false);

                        startService(new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop playing
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                    {
                        audioService.idleCount = 0;
                        audioService.setAutoAdvance(false);

                        startService(new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()));
                    }
                    break;

                case 18:
                {
                    // Rewind to the start
                    boolean changed = false;
                    // Rewind: on the row being played the service seeks to 0 and the stored
                    // progress is reset; on any other row only the cache service's stored progress
                    // is reset. Without a cache service only the playing row can be rewound.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            audioService.idleCount = 0;
                            audioService.setAutoAdvance(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index),
                                                          0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index),
                                                      0);
                            changed = true;
                        }

                        // The adapter is redrawn only when something changed, so the row's
                        // progress display follows the reset.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                    // Clear cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // Removing the cached copy goes through the bound service when there
                            // is one, else through a DELETE intent carrying the URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                final Intent cacheIntent = new Intent("com.peldano.atifaslam.AudioCache.action.DELETE",
                                                                      null,
                                                                      getApplicationContext(),
                                                                      AudioCacheService.class);
                                cacheIntent.putExtra("com.peldano.atifaslam.extra.FROM_URI",
                                                     audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Groups not listed here, including any not added by this class, are left to the
                // superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Returns the display name of a RingtoneManager type for error toasts; callers only pass
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Before Android M the permission to write system settings comes with the install, so the
     * answer is true; from M on Settings.System.canWrite decides, e.g. false until the user turns
     * the switch on.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the request like requestStoragePermission does, then asks the user to open the
     * system's Modify system settings screen; onActivityResult with request code 50 continues the
     * chain.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        permissionRequestCode = type;
        pendingRingtoneTrack = index;

        // Open the "Modify system settings" screen for this app
        final String message = getString(R.string.write_settings_permission_request);
        // Nothing is requested until the user confirms; Cancel or dismissing the dialog clears the
        // pending request.
        showPermissionDialog(message,
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public final void
                                 onClick(DialogInterface dialog, int which)
                                 {
                                     switch (which)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             // The package: URI opens the setting for one package,
                                             // so the literal must stay equal to this app's
                                             // package name or the wrong app's page opens.
                                             intent.setData(Uri.parse("package:com.peldano.atifaslam"));
                                             // Request code 50 is what onActivityResult checks to
                                             // resume the ringtone request.
                                             startActivityForResult(intent, 50);
                                             break;

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             permissionRequestCode = -1;
                                             pendingRingtoneTrack = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public final void
                                 onCancel(DialogInterface dialog)
                                 {
                                     permissionRequestCode = -1;
                                     pendingRingtoneTrack = -1;
                                 }
                             });
    }

    /**
     * Treats the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE, as a device
     * without a phone radio does; a missing TelephonyManager counts as a phone.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            hasTelephony = tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
            setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
            setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * Registered in onStart and unregistered in onStop for the RINGTONE_SET and ERROR broadcasts
     * of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.peldano.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.peldano.atifaslam.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Registered for the cache service's STATUS_CHANGE and LOADED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache file may load after the sync that the connection started: its entries are
            // checked against their files too.
            if ("com.peldano.atifaslam.AudioCache.broadcast.LOADED".equals(intent.getAction()))
            {
                startCacheSync();
            }
            // The rows show each track's download state: a download's end and a loaded cache file
            // change it without any player state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes (keys PLAYLIST_MODE and
     * REPEAT_MODE); the list scroll position and player state go to the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.player.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name wins, with OFF as the default. Enum.valueOf never returns null, so the
     * playlist and service fallbacks run only if getSharedPreferences returns null; a stored name
     * that is no RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value =
                prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored
     * name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value =
                prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * persists the mode and optionally shows a toast; the options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service may hold a different playlist object, or one from another screen, so it is
        // updated separately.
        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service's playlist too, unless it is
                // identical to ours
                boolean reshuffle = true;
                // When isIdentical reports the service's playlist as the same as ours, which was
                // just shuffled, it is not shuffled a second time.
                if (playlist != null)
                {
                    reshuffle = !audioPlaylist.isIdentical(playlist);
                }

                if (reshuffle)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                                 mode.name());
                // commit writes synchronously, so the next getShuffleMode on the main thread
                // already reads the new mode.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same steps as setShuffleMode for the repeat mode: the service is told through setRepeatMode,
     * our playlist's field is set directly, then icon, preference and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                                 mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Connection to the AudioService; the service object comes from the ServiceBinder's
     * serviceReference. It reconciles playlists, restores the paused blink and performs a waiting
     * auto-play.
     */
    private ServiceConnection playConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder)
        {
            // audioService is set before updateSeekBar, which needs it to enable the bar.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A service already paused when the screen connects gets the blinking time straight
            // away.
            if (audioService.getState() ==
                AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            Playlist playlist = Audio361060.this.playlist;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes ours. A service playing a
                // playlist that matches ours wins instead: this screen and its adapter switch to
                // the service's copy, so both share one object. A service playing a different
                // playlist keeps it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service doesn't have a playlist
                    audioService.setPlaylist(Audio361060.this.playlist);
                    audioService.idleCount = 0;
                    audioService.setAutoAdvance(false);
                }
                else if (Audio361060.this.playlist.matches(servicePlaylist))
                {
                    // Use the service's copy of the playlist
                    Audio361060.this.playlist = servicePlaylist;
                    audioService.idleCount = 0;
                    audioService.setAutoAdvance(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The auto-play track waits here when refreshPlaylistView ran before the service
                // connected; a track index wins over autoPlayPending, which plays the first track.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed after the playlist swap because the modes may fall back to
            // the playlist's or service's values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Share text for one item, wrapped in R.string.listening_to. With a title, the text is Title
     * (Album, Artist, Year), keeping only the non-empty parts in that order. For example, an empty
     * album, artist B and year 1999 give Title (B, 1999). The URI is appended after a space when
     * the item says it should be shared. Without a title the URI alone is used. With neither, and
     * for a null item, the text is empty.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // Build the string using the track's metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist =
                    artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                // For example, title T with album A, no artist and year Y yields T (A, Y); with
                // only artist B it yields T (B). With no album, artist or year the bare title is
                // kept.
                if (haveAlbum || haveArtist || haveYear)
                {
                    String trackInfo = title + " (";
                    if (haveAlbum)
                    {
                        trackInfo += album;
                        if (haveArtist)
                        {
                            trackInfo += ", " + artist;
                        }

                        if (haveYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        trackInfo += artist;
                        if (haveYear)
                        {
                            trackInfo += ", " + year;
                        }
                    }
                    else
                    {
                        trackInfo += year;
                    }

                    trackInfo += ")";

                    title = trackInfo;
                }

                // The URI is added after the metadata text, e.g. T (A) followed by a space and the
                // URI.
                if (item.shouldShareUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                desc = title;
            }
            else
            {
                // Without a title the URI alone is used; with no URI either, desc stays empty and
                // is not wrapped below.
                final String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    desc = item.uri;
                }
            }
        }

        if (desc.length() > 0)
        {
            desc = getString(R.string.listening_to, desc);
        }

        return desc;
    }

    /**
     * Reuses one Toast whose text is replaced, so repeated taps on shuffle or repeat update the
     * message rather than queuing one toast per tap.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created on first use with an empty text, which setText replaces below.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the repeat or repeat-one drawable for the mode and tints the indicator: OFF uses
     * dimmedColor, ONE_TRACK and ALL_TRACKS end tinted with accentColor by the call after the
     * switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            Resources r;
            // accentColor is the default; the OFF branch switches to dimmedColor.
            int color = accentColor;
            switch (mode)
            {
                case OFF:
                    r = getResources();
                    Drawable d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    color = dimmedColor;
                    break;

                case ONE_TRACK:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    view.setImageDrawable(d);
                    break;

                // The colorPrimary filter set here is followed by the accentColor filter after the
                // switch, which is the one that stays.
                case ALL_TRACKS:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    view.setColorFilter(ThemeUtils.getAttrColor(this,
                                                                R.attr.colorPrimary));
                    break;

                // Any other mode is drawn like OFF and returns early after setting its own filter.
                default:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_repeat_black_24dp);
                    view.setImageDrawable(d);
                    color = dimmedColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Applies the colour chosen by the switch with SRC_IN, so the icon keeps its shape and
            // takes the colour.
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle drawable dimmed; SHUFFLE keeps whatever drawable the button has
     * and tints it with accentColor; any other mode is drawn like SEQUENTIAL and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton view =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            Resources r;
            int color = accentColor;
            switch (mode)
            {
                case SEQUENTIAL:
                    r = getResources();
                    Drawable d = r.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(d);
                    color = dimmedColor;
                    break;

                // SHUFFLE only changes the tint, applied after the switch.
                case SHUFFLE:
                    break;

                default:
                    r = getResources();
                    d = r.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    view.setImageDrawable(d);
                    color = dimmedColor;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A colour of -1 means none was given: accentColor then comes from the primary colour of the
     * toolbar theme, or keeps its previous value when no toolbar theme attribute is set.
     * dimmedColor is then derived from accentColor through the same theme.
     */
    private void applyColorTheme(int color)
    {
        int id;
        // onCreate passes -1; onToolbarSwatchReady passes the vibrant colour of the toolbar
        // swatch, which can also be -1.
        if (color == -1)
        {
            id = ThemeUtils.getAttrResourceId(this,
                                              R.attr.toolbar_theme);
            if (id != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                accentColor = color;
            }
        }
        else
        {
            accentColor = color;
        }

        // dimmedColor equals accentColor unless the toolbar theme can produce a dimmed variant.
        dimmedColor = accentColor;
        id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0)
        {
            dimmedColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, id),
                                                    accentColor);
        }

        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
        {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start dimmed; updateShuffleIcon and updateRepeatIcon
        // later tint them according to the current modes.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            iv.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            iv.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(accentColor);
        }
    }

    private void showRefreshSpinner()
    {
        // The Refresh action may not exist yet; if so, remember to
        // start the spinner once it does
        if (refreshItem != null)
        {
            // Replacing the item's action view with the progress layout is what shows the spinner;
            // the pending flag is cleared because the request has been served.
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Clearing refreshSpinning as well keeps onCreateOptionsMenu from starting the spinner again
     * after the work ended.
     */
    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * Marks the track as current in our playlist, then, if the adapter has an item at that index
     * and the service is known, hands the playlist to the service and sends its play action with
     * the track index. Without a service nothing plays; onServiceConnected performs a pending
     * auto-play instead.
     */
    private void playTrack(int index)
    {
        final Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The adapter's lookup acts as the index check: an index it has no item for ends the
        // method here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? adapter.getItem(index) :
                null;
        if (item != null)
        {
            AudioService audioService = this.audioService;
            // A local copy of the field keeps one service object in use for the whole block.
            if (audioService != null)
            {
                // Set the service's playlist
                audioService.setPlaylist(playlist);
                audioService.idleCount = 0;
                audioService.setAutoAdvance(false);

                final Intent intent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 Audio361060.this,
                                                 audioService.getClass());
                intent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX",
                                index);
                Audio361060.this.startService(intent);

                // updateSeekBar sets the title only while titleView is null, so clearing it makes
                // the next update show the service's new now-playing text.
                titleView = null;

                // If the service is not bound yet the play intent is also used to bind, and
                // onServiceConnected updates the seek bar; otherwise the bar is updated now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    Audio361060.this.bindService(intent,
                                                 playConnection,
                                                 Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's; controls, broadcasts and the seek
     * bar act on the service only in that case.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the view up on first use and keeps it; onStop does not clear this view, unlike
     * titleView and seekBar.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, because it is saved in the
     * instance state and compared against the no_track text by the receivers.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView =
                (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Publishes an unexpanded playlist with the screen's id, modes and owner class as the
     * manager's current playlist, then sends an EXPAND request carrying the resource arrays and
     * file name. The result arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of
     * which stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.peldano.atifaslam.Audio361060.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio361060_PlaylistManager.class);
        // The same id literal is used in onCreate for the playlist built from resources; keep the
        // two equal.
        Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(Audio361060.this);
        playlist.id = "Audio361060/playlist_827309_681005_361060";
        playlist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlist.shuffleMode = getShuffleMode();
        playlist.repeatMode = getRepeatMode();
        playlist.ownerClassName = getClass().getName();
        Audio361060_PlaylistManager.setCurrentPlaylist(playlist.build());

        // The track data travel as resource ids rather than values.
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio361060_track_files);
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio361060_track_titles);
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio361060_track_descriptions);
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio361060_track_types);
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME",
                        "Audio361060_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file named above after expanding, the
        // file that loadPlaylist reads later.
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Runs once the screen has both its playlist and the cache service, whichever comes last.
     */
    private void startCacheSync()
    {
        if (playlist != null && cacheService != null)
        {
            // An earlier sync is cancelled, with interruption, so only the newest run redraws the
            // rows; its loop also checks isCancelled for each track.
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            // A new task is needed each time because an AsyncTask can be executed only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Attaches the playlist to the list (creating the adapter on first use), starts the cache
     * sync, restores the saved scroll position and then performs any waiting auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as both its context menu and item
        // click listener; later calls only swap the playlist so the adapter keeps its state.
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(this,
                                    Audio361060.this,
                                    Audio361060.this,
                                    playlist,
                                    R.layout.audio_list_row_audio361060);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Having a playlist is one of the two conditions of the sync; if the cache service is not
        // connected yet, cacheConnection starts it later.
        startCacheSync();

        // listIndex was written by savePlaybackPosition, with 0 as default for a first visit.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play the playlist if we need to do so
        if (playlist != null &&
            audioService != null)
        {
            // Without a service nothing is consumed here and onServiceConnected handles the
            // auto-play later.
            if (autoPlayTrack >= 0)
            {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on another
                // playlist, so it never interrupts playback already under way. Example:
                // autoPlayTrack 3 while the service is paused on a different playlist plays track
                // 3; while playing anything, track 3 is dropped.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playingPlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                // The request is used up whether or not it started playback, so a later refresh
                // will not play it again.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !playingPlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Looks the seek bar up again on every call since onStop clears it. The bar is disabled unless
     * the service is playing this playlist; otherwise it gets its range, position, times, a
     * progress tick while playing, a seek listener and the matching play or pause button.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            final AudioService audioService = Audio361060.this.audioService;
            // A disabled bar returns without touching the play and pause buttons.
            if (audioService == null ||
                !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // getDuration gives the bar's maximum, so positions reported by the service
                    // map directly onto progress values.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    // A duration of -1 shows 0:00 as the total time.
                    final int duration = audioService.getDuration();
                    text = "0:00";
                    if (duration != -1)
                    {
                        text = TimeFormat.format(duration);
                    }

                    setTotalTimeText(text);

                    // Starts the one-second progress loop; progressRunnable keeps it going only
                    // while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A listener is attached on every call, replacing the previous one. Only user
                // drags seek, and only while the service plays our playlist; the time text follows
                // the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                        if (fromUser && Audio361060.this.audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                Audio361060.this.audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The buttons follow the service's playing state at the time of this update.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
     }

    /**
     * Exactly one of Play and Pause is visible whenever both views exist; GONE removes the hidden
     * one from the layout so the other takes its place.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // While our playlist is playing, show the Pause button, else Play
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ?
                    View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the first fully visible row to the activity's preferences for refreshPlaylistView,
     * plus the playlist's player state and current index when there is a playlist.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is fully visible, e.g. an empty list, and is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex",
                                  listIndex);

                    if (playlist != null)
                    {
                        // Save the current player state
                        editor.putString("playerState",
                                         playlist.playerState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Moves the given playlist's current track to the one the service is playing
    // and hands the playlist to the service
    private void syncServicePlaylist(Playlist playlist)
    {
        // Without a service or a playlist nothing happens. When the service has no playlist, the
        // given one is handed over as is.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // contentEquals compares the service's playlist with the field, which the callers
                // have already set to the given playlist; equal contents keep the given playlist's
                // current index unchanged.
                if (!servicePlaylist.contentEquals(this.playlist))
                {
                    // A service playing some other playlist keeps it, and this method returns
                    // without handing anything over.
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }

                    // The service playlist's index is reused when it points at the item the
                    // service is playing; otherwise that item is searched in the given playlist,
                    // first by indexOf and then by URI. Example: service index 4 holds another
                    // item, the playing item sits at 2 in the new playlist, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = playlist.indexOf(item);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside the new playlist leaves its current index as it
                    // was.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The player state is copied from the service so the rows show whether the current
                // track is playing or paused.
                playlist.playerState = audioService.getState();
            }

            // The service always ends up with the given playlist here, and idleCount is reset with
            // the hand-over.
            audioService.setPlaylist(playlist);
            audioService.idleCount = 0;
        }
    }

    /**
     * The superclass calls this to set the layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True for a non-null URI that differs from lastBadUrl. A live stream that fails this test is
     * shown without fetching stats.
     */
    private boolean isNotLastBadUrl(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Called by the file callbacks: the fetch is over, so a state save no longer records it and a
     * cancel of the progress dialog has nothing left to stop.
     */
    void clearTrackInfo()
    {
        metadataTask = null;
        pendingItem = null;
    }

    // New info opens at the top; onPrepareDialog scrolls the view to this offset.
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // A file has no listener statistics.
    void updateListenerStats()
    {
        trackInfoShoutcast = "";
    }

    /**
     * Called by the metadata callbacks with the item and its listener statistics, or with
     * ListenerStats.empty(). The task fields are cleared at once; the dialog work is posted to the
     * handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        // Clearing these first means a cancel of the progress dialog or a state save from now on
        // no longer sees a fetch in progress.
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // removeDialog(3) drops the progress dialog before the info dialog (id 2) is shown, so
            // the next request builds a fresh progress dialog.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String trackInfo;
                    // Stats are used only when they are not the object returned by
                    // ListenerStats.empty(), compared by reference. The stream title, when not
                    // empty, follows the item title after a blank line.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        final String separator = System.getProperty("line.separator");
                        if (stats.getStreamTitle().length() > 0)
                        {
                            trackInfo = item.title + separator + separator + stats.getStreamTitle();
                        }
                        else
                        {
                            trackInfo = item.title;
                        }

                        String statusStr;
                        // A non-zero serverStatus counts as online.
                        if (stats.serverStatus != 0)
                        {
                            statusStr = getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            statusStr = getString(R.string.metadata_status_offline);
                        }

                        // Each statistic becomes its own line: current and unique listeners, peak,
                        // maximum and, below, the bitrate, so the text has five lines starting
                        // with the online or offline word.
                        statusStr +=
                            separator + getString(R.string.metadata_current_listeners,
                                                  stats.currentListeners, stats.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, stats.maxListeners);

                        String bitrate =
                            getString(R.string.metadata_bitrate, stats.bitrate);

                        statusStr += separator + bitrate;

                        trackInfoShoutcast = statusStr;
                    }
                    else
                    {
                        trackInfo = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // only title, listener statistics and description can show.
                    trackInfoTitle = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies these fields into the
                    // views because showingTrackInfo is now true.
                    showDialog(2);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Dialogs managed by the activity: 2 is the track info dialog, 3 the progress dialog shown
     * while track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            // An indeterminate progress dialog; the fetch itself is started in onPrepareDialog,
            // not here.
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // request gets a new one; without a running task the dialog is simply
                        // dismissed.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio361060_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called when the toolbar's colours are known. A swatch colour of -1 leaves the controls'
     * background unchanged; the vibrant colour goes to applyColorTheme, which treats -1 as a
     * request for the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if (v != null)
            {
                v.setBackgroundColor(this.swatchColor);
            }
        }

        applyColorTheme(vibrantColor);
    }

    /**
     * Asks the shared helper whether the parent screen can be reached, passing the string
     * material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the return from the Modify system settings screen. Its result code is not
     * consulted: canWriteSettings is checked again, and a granted permission continues a pending
     * ringtone request with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set; a dialog cancel that cleared them ends
                // the chain here.
                if (permissionRequestCode != -1 && pendingRingtoneTrack != -1)
                {
                    requestStoragePermission(permissionRequestCode, pendingRingtoneTrack);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingRingtoneTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist: a
     * non-expandable one is built from resources and shown at once, an expandable one is loaded by
     * the playlist manager and arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver in this screen is registered with this local broadcast manager in
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title in the toolbar
        setToolbarTitle(R.string.Audio361060_activity_title);

        // Inflate the music controls
        ViewStub vs =
            (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id. onToolbarSwatchReady
            // finds the controls by R.id.music_controls, so after inflation that id has to belong
            // to the inflated root.
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them; the other buttons only need their click listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // Next
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // Shuffle
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // Repeat
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            ib.setOnClickListener(this);
        }

        // recyclerView must exist from here on, since playTrack, the receivers and the context
        // menu use it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its content, so adapter changes do not trigger a new
        // layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = ColorHelper.getAppNameId(this);
        }

        // Set when the saved state shows a track info dialog was open or a fetch was pending; it
        // forces a reload with max age 0 below.
        boolean gettingMetadata = false;

        // See if we're restoring activity state
        if (savedInstanceState != null)
        {
            // The keys read here must match those written in onSaveInstanceState.
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingMetadata = showingTrackInfo;
            // The key string must stay the same as in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title shown is put back into the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // A spinner that was running before recreation is restarted once the options menu
            // exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is -1 unless the launching intent carries the AutoPlayTrack extra.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                                               -1);
            intent.getBooleanExtra("fromNotification",
                                   false);
        }

        // Any earlier auto-play request is cleared before the playlist is obtained.
        autoPlayPending = false;

        // Check playlist status
        if (!Audio361060_PlaylistManager.isLoading(this))
        {
            // Expandability is decided from the track types and files resources.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio361060_track_types,
                                                       R.array.Audio361060_track_files);
            if (playlistExpandable)
            {
                // Try to load the expanded playlist from storage
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted; 0 is passed instead when track
                // info was on screen or being fetched.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo ||
                    gettingMetadata)
                {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // The playlist comes with the app.
                // Get it from the resources
                Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(this);
                // The same id literal is used in expandPlaylist.
                playlist.id = "Audio361060/playlist_827309_681005_361060";
                playlist = playlist.fromResources(this,
                                                  R.array.Audio361060_track_files,
                                                  R.array.Audio361060_track_titles,
                                                  R.array.Audio361060_track_descriptions,
                                                  R.array.Audio361060_track_types);
                playlist.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlist.shuffleMode = getShuffleMode();
                playlist.repeatMode = getRepeatMode();
                playlist.ownerClassName = getClass().getName();
                // The modes read from preferences are stored in the playlist before it is shown.
                this.playlist = playlist.build();

                // Shows the list now and starts the cache sync and any auto-play.
                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is still loading, its broadcast delivers the playlist later; on a
            // fresh start the expandable flag is computed here, while after recreation the saved
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio361060_track_types,
                                                           R.array.Audio361060_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before keeps its spinner on screen.
            if (Audio361060_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passes the content ad layout to AdManager.loadAd; onDelayedAdLoad calls it again with
        // the same layout.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation is recorded when the screen is created.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
            displayRotation = d.getRotation();
        }

        // Applies the theme's colour until onToolbarSwatchReady provides the swatch colours.
        applyColorTheme(-1);
    }

    /**
     * Loads the ad into the same content layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Handles the control buttons; ids that are not listed do nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play
                if (audioService != null)
                {
                    // Play always hands this screen's playlist to the service, even when the
                    // service held another, and plays its current index; without a playlist index
                    // 0 is sent, and a playlist without a current track sends its current index as
                    // it is.
                    Playlist playlist = this.playlist;
                    audioService.setPlaylist(playlist);
                    audioService.idleCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this,
                                               audioService.getClass());

                    // The index comes from our playlist so the track marked as current in the list
                    // is the one played.
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX", index);
                    intent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                // Stop
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // Previous
                if (isPlayingPlaylist())
                {
                    // While the service plays our playlist it moves to the previous track itself.
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                else
                {
                    // Otherwise only our playlist's current track moves back and the rows are
                    // redrawn; nothing starts playing.
                    final Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                else
                {
                    final Playlist playlist = this.playlist;
                    if (playlist != null)
                    {
                        // Same as Previous: without the service playing our playlist the current
                        // track advances locally with reason MANUAL.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle
                final Playlist.ShuffleMode mode = getShuffleMode();
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat
                final Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, e.g. a tap
                // while ONE_TRACK switches to ALL_TRACKS with the repeating-all toast.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Updates the controls from the AudioService's broadcasts: state changes, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so another
            // screen's playback never changes these controls.
            if (!isPlayingPlaylist())
            {
                return;
            }

            // The state travels as an enum name; a null or unknown name makes valueOf throw.
            if ("com.peldano.atifaslam.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.peldano.atifaslam.extra.STATE");
                intent.getIntExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
                // The state decides the button, the seek bar and the blinking time; the rows are
                // redrawn afterwards for every state.
                final AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the Pause button at once and resets the bar and time to
                    // 0:00; the blink stops and the time is made visible in case a tick hid it.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up if onStop had cleared it, so a stop while the
                    // views were forgotten still resets the bar.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on a stop unless it shows the no_track text, which
                        // stays.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar restarts the one-second progress loop for the new playing
                    // state.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pause starts the blinking time; the other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show each track's play state, so all of them are redrawn after a state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.peldano.atifaslam.broadcast.POSITION_CHANGED".equals(action))
            {
                // Only applied when a seek bar has been found; the position is in the same units
                // as the bar's maximum set from getDuration.
                if (seekBar != null)
                {
                    final int position =
                            intent.getIntExtra("com.peldano.atifaslam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.peldano.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.peldano.atifaslam.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows no_track. While the service is stopped and a real
                // title is on screen, the new text is replaced with an empty one.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.peldano.atifaslam.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.peldano.atifaslam.broadcast.ERROR".equals(action))
            {
                // An error message takes the place of the title; a broadcast without one leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.peldano.atifaslam.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces this
     * screen's, a missing saved file leads to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service too if it is playing ours
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(Audio361060.this.playlist));
                // The modes are read from preferences before the playlist changes, so the user's
                // choices override what the loaded playlist carries.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio361060_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    // The manager holds the result as its current playlist; a null one leaves this
                    // screen unchanged.
                    Audio361060.this.playlist = playlist;
                    Audio361060.this.playlist.repeatMode = repeatMode;
                    Audio361060.this.playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over to the new playlist
                    // before the list shows it.
                    syncServicePlaylist(Audio361060.this.playlist);

                    // Also starts the cache sync and any waiting auto-play with the new playlist.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back to the file, with the modes just
                    // applied.
                    savePlaylist();

                    // playing was computed before this.playlist was replaced, so it says whether
                    // the service had no playlist or one matching the old list.
                    if (playing)
                    {
                        audioService.setPlaylist(Audio361060.this.playlist);
                        audioService.idleCount = 0;
                    }

                    // The seek bar, buttons and paused blink are refreshed for the new playlist
                    // object.
                    updateSeekBar();
                    if (audioService != null &&
                        isPlayingPlaylist() &&
                        audioService.getState() ==
                            AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the playlist is expanded from the resources and
                // saved afterwards.
                expandPlaylist();
            }
            else if ("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, without writing the file here, since the expand
                // request asked the manager to save; the spinner stops whether or not a playlist
                // came back.
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().matches(Audio361060.this.playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio361060_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio361060.this.playlist = playlist;
                    Audio361060.this.playlist.repeatMode = repeatMode;
                    Audio361060.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio361060.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(Audio361060.this.playlist);
                        audioService.idleCount = 0;
                    }
                }

                // The spinner stops even if the manager had no playlist to return.
                hideRefreshSpinner();
            }
            else if ("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString =
                    intent.getStringExtra("com.peldano.atifaslam.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status travels as an enum name; a name that is no PlaylistStatus
                    // constant makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion error ends the spinner; loading and saving errors are
                        // left without a visible response.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist itself is not in the intent; it is published as the manager's current playlist
     * before the SAVE request is sent, so the order of these two steps matters.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.peldano.atifaslam.Audio361060.PlaylistManager.action.SAVE",
                                   null, this, Audio361060_PlaylistManager.class);
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME",
                        "Audio361060_playlist.json");
        Audio361060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Binds the AudioService and AudioCacheService, registers the four local receivers unless
     * already registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read again each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a connection exists or is on its way.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            final Intent intent = new Intent("com.peldano.atifaslam.audio.action.START",
                                             null,
                                             this,
                                             AudioService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action
            // identifies this request.
            intent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
            bindService(intent, playConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound records whether bindService accepted the request, so a failed bind is
            // tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                                     Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls them after
        // unregistering, so registrations never pile up.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.peldano.atifaslam.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.peldano.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.peldano.atifaslam.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.peldano.atifaslam.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.peldano.atifaslam.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.peldano.atifaslam.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.peldano.atifaslam.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.peldano.atifaslam.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.peldano.atifaslam.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects the seek bar stays disabled; playConnection updates it again
        // on connection.
        updateSeekBar();
    }

    /**
     * Coming back from the stopped state, an expandable playlist is fetched again according to the
     * manager's status: EXPANDED leads to a new expansion, SAVED to a load of a file up to a day
     * old; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Screens built from resources need no reload, since their playlist stays in memory.
        if (playlistExpandable)
        {
            AdManager.reset();

            // AdManager.reset is called first, then the manager's status picks the action.
            PlaylistStatus status = Audio361060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Remembers the list position whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // onPause also runs before recreation and before the process may be killed, so the
        // position written here is what refreshPlaylistView restores.
        savePlaybackPosition();

        // Paired with onRetainCustomNonConfigurationInstance, which sets it when the instance is
        // retained across a configuration change.
        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters all four receivers and forgets views that the next start looks up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped when the manager is already saving, so two saves of the same file don't run at
        // once.
        if (playlistExpandable)
        {
            // Save the expanded playlist
            if (!Audio361060_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // The sync reads this screen's fields on a background thread, so it is stopped before the
        // services are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only serviceBinding is set releases a connection that has not been
        // delivered yet.
        if (serviceBound || serviceBinding)
        {
            unbindService(playConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unbindService is called only when the bind was accepted.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forget our views
        titleView = null;
        // The bar is looked up again by updateSeekBar after the next start.
        seekBar = null;

        // Stops the spinner and clears the pending flag; a running expansion shows its spinner
        // again on the next start through isExpanding or onCreate.
        hideRefreshSpinner();
    }

    /**
     * Cancels a running metadata fetch so its callback doesn't reach a destroyed screen, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        // audioService is kept through onStop and cleared only here.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the track info state, the title text, the spinner and refresh flags and whether the
     * playlist is expandable; onCreate reads the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A pending item means a fetch was running; onCreate uses it to reload the playlist with
        // max age 0 and onPrepareDialog can fetch again for it.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo",
                                   pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo",
                            showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog is showing;
        // otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",
                                trackInfoScrollY);
            }
        }

        // Written even when null; getString then returns null on restore.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner flag and refresh action flag let onCreateOptionsMenu rebuild the menu the
        // same way after recreation.
        outState.putBoolean("StartProgressWhenActionReady",
                            refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",
                            playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 receives the texts kept in the trackInfo fields; dialog 3 starts the fetch for
     * pendingItem each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Each section below has a heading, a divider line and a text view, all shown when its
            // text is non-empty and all hidden (GONE) otherwise.
            case 2:
                // Without showingTrackInfo or the inflated view there is nothing to fill.
                if (!showingTrackInfo ||
                    trackInfoView == null)
                {
                    return;
                }

                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                    {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        tv.setText(trackInfoTitle);
                    }
                }

                // Artist
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are emptied by showTrackInfo, so these three sections
                // stay hidden for data coming from it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album
                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year
                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The listener statistics built in showTrackInfo; empty for files and for streams
                // fetched without statistics.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description
                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                final TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is reapplied only when there is a description to show.
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (v != null)
                    {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (descView != null)
                    {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        // scrollTo is posted so it runs after layout, when the scroll view knows
                        // its content height; before that the offset would be cut short.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the view is laid out
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (v != null)
                    {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null)
                    {
                        v2.setVisibility(View.GONE);
                    }
                    if (descView != null)
                    {
                        descView.setVisibility(View.GONE);
                    }
                }

                break;

            // Starts the right metadata task for pendingItem. Every path either starts a task
            // whose callback ends in showTrackInfo, shows the info at once, or removes the
            // progress dialog.
            case 3:
                // pendingItem was set by the Track info menu entry or restored from saved state.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams get listener statistics from a stream metadata task unless the
                    // URI equals lastBadUrl or is null, in which case the info shows at once with
                    // empty statistics.
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URI equals lastBadUrl skips the fetch and is shown
                        // at once with empty stats. isNotLastBadUrl is false for a null URI as well.
                        if (isNotLastBadUrl(item.uri))
                        {
                            // pendingItem is assigned again so it is still saved in the instance
                            // state while the task runs.
                            pendingItem = item;

                            // The callback receives the result and passes it to showTrackInfo.
                            StreamMetadataTask.PlaylistCallback callback =
                                new Audio361060_TrackMetadataCallback(this, item);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        // showTrackInfo removes this progress dialog itself, through its posted
                        // runnable.
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }

                    // A file resource or a remote file:
                    // read its metadata on a background thread
                    pendingItem = item;

                    // Files, packaged or remote, are read by a task that reports through this
                    // callback.
                    TrackInfoListener fileCallback = new Audio361060_TrackInfoCallback(this, item);
                    // A packaged asset is opened through the AssetManager; anything else is
                    // fetched over HTTP by its URI.
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(fileCallback);
                        metadataTask = task;
                        try
                        {
                            String filename = item.uri;
                            String dir = playlist.folder;
                            // For example, folder audio and file a.mp3 give audio/a.mp3; a null or
                            // empty folder leaves a.mp3 as it is.
                            String path = dir != null && !"".equals(dir) ?
                                dir + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened ends the request: the task and item
                            // are dropped and the dialog removed.
                            e.printStackTrace();

                            // Clearing both fields keeps a later state save or dialog cancel from
                            // treating the fetch as still running.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any item that is not an asset is read from its URI over the network.
                    HttpMetadataTask task = new HttpMetadataTask(fileCallback);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // Without a pending item, e.g. after a recreation when the fetch had already
                // finished, the progress dialog is removed. The removal is posted so it runs after
                // the current show call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Builds the options menu: Share is forced into the action bar or removed, and Refresh stays
     * only for an expandable playlist, where it also picks up a waiting spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareActionEnabled decides between pinning Share as an always-visible action with its
        // icon and removing it.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is set here so showRefreshSpinner can reach the action view; a spinner
        // requested earlier starts now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            // With no refresh action the field is cleared so spinner requests are only remembered
            // in refreshSpinning.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before the menu is shown, so the checked shuffle and repeat entries always match the
     * modes currently stored.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // SHUFFLE and any mode other than SEQUENTIAL check the on entry.
                final Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // Repeat
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // OFF and any mode without an entry check the off item.
                final Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options that change nothing beyond this screen set handled to true; the rest fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Shows the no_current_track toast and nothing more.
            case R.id.goto_current_track:
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh the playlist
                savePlaybackPosition();
                // The list position is saved first because the expanded playlist replaces the
                // current list and refreshPlaylistView restores the saved position.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The repeat entries act only when there is a playlist; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share the current track
            case R.id.share:
                // The share text comes from the player when it has a track, else from the
                // playlist's current track, else names the app.
                String desc = "";

                // Try getting the text from the player
                if (audioService != null &&
                    audioService.hasTrack())
                {
                    // The now-playing text is used unless it is empty or equals the no_track text;
                    // the service is asked even when it plays another screen's playlist.
                    final String streamText = audioService.getNowPlayingText();
                    if (streamText != null &&
                        streamText.length() > 0 &&
                        !streamText.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, streamText);
                    }

                    // The item's URI is added when the item asks for it, after a space if text is
                    // already there.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri())
                    {
                        if (desc.length() > 0)
                        {
                            desc += " ";
                        }

                        desc += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1)
                {
                    // Get the text from the playlist
                    desc = buildTrackDescription(playlist.getCurrentItem());
                }

                // An empty text at this point falls back to the listening_to text with the app
                // name.
                if (desc.length() == 0)
                {
                    desc = getString(R.string.listening_to,
                                     ColorHelper.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);

                handled = true;
                break;

            // handled stays false for both shuffle entries, so after the mode is set the item is
            // still passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop sends the service's stop action when the service is known; the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermission and map to the ringtone,
     * notification and alarm types; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An interrupted request delivers an empty grantResults array, so the length check
                // comes before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handled by the superclass.
        permissionRequestCode = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Overridden with an empty body, so the superclass's version does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    // Brings the cache entries of the playlist's tracks in line with
    // the files on disk and the player's state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The screen whose playlist and services are read; set by startCacheSync before execute.
         */
        Audio361060 activity;

        /**
         * Runs on a background thread and returns whether any cache entry changed, which decides
         * in onPostExecute whether the rows are redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            // The playlist and cache service are read once at start; a null for either one ends
            // the task with false.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            if (playlist != null && cacheService != null)
            {
                // The two policies are read once per run: storing allows keeping downloaded files,
                // resuming restarts queued downloads.
                boolean storeDownloads = DownloadPolicy.canStoreDownloads();
                boolean resumeDownloads = DownloadPolicy.canResumeDownloads();

                AudioService audioService = activity.audioService;
                if (audioService != null)
                {
                    // The per-track loop below runs only with a service, since only then can play
                    // states be corrected; the loop further down repeats the file checks alone.
                    boolean playingPlaylist = activity.playlist.matches(audioService.getPlaylist());
                    // When our playlist is not the service's, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = playingPlaylist ?
                        audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checked before each track so a cancel from startCacheSync or onStop
                        // stops the loop early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            // isCurrentItem decides below whether a playing mark is correct and
                            // whether the service's play state is written.
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri))
                            {
                                CacheItem cacheItem =
                                    cacheService.getCacheItem(uri);
                                // A persisted entry is a user download; it survives only when
                                // downloads may be stored and its file exists at the service's
                                // local path.
                                if (cacheItem.persisted)
                                {
                                    // User-downloaded item
                                    boolean delete = true;
                                    if (storeDownloads &&
                                        cacheService != null)
                                    {
                                        if (cacheItem.path != null &&
                                            cacheItem.path.length() > 0)
                                        {
                                            // Check whether the file exists
                                            String filename = cacheItem.path;
                                            filename = cacheService.getLocalPath(filename);
                                            File file = new File(filename);
                                            // delete starts true, so disallowed storage or an
                                            // empty path also unpersists the entry. Example:
                                            // storing allowed, path set, file missing gives delete
                                            // true and setPersisted false.
                                            delete = !file.exists();
                                        }
                                    }

                                    if (delete)
                                    {
                                        cacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A downloaded but not persisted entry becomes persisted when
                                    // its file exists and storage is allowed, else its state goes
                                    // back to NONE; either way the rows need a redraw.
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean flagged = false;
                                        if (storeDownloads &&
                                            cacheService != null)
                                        {
                                            if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0)
                                            {
                                                // Check whether the file exists
                                                String filename = cacheItem.path;
                                                filename = cacheService.getLocalPath(filename);
                                                File file = new File(filename);
                                                flagged = file.exists();
                                            }
                                        }

                                        // Here a found file marks the entry persisted, the reverse
                                        // of the check above.
                                        if (flagged)
                                        {
                                            cacheService.setPersisted(uri, true);
                                        }
                                        else
                                        {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // The state read before the updates above decides between resuming
                                // and fixing a stale playing mark.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is restarted only when resuming is allowed and
                                // the item is a downloadable non-stream.
                                if (resumeDownloads &&
                                    state ==
                                        CacheItem.CacheState.QUEUED)
                                {
                                    // Resume the interrupted download
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                    {
                                        cacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state ==
                                    CacheItem.CacheState.PLAYING ||
                                    state ==
                                        CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist || !isCurrentItem))
                                {
                                    // Marked as playing, but it isn't
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // An entry marked PLAYING or STREAMING that isn't the
                                    // service's current track of our playlist is set to STOPPED.
                                    changed = true;
                                }
                            }

                            // Mark the item that is currently playing
                            if (playingPlaylist && isCurrentItem)
                            {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; any other service state leaves its entry as
                                // it is.
                                CacheItem.CacheState playState = null;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                // Writing the state marks the run as changed, so the rows are
                                // redrawn.
                                if (playState != null)
                                {
                                    cacheService.setStatus(uri, playState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the persisted and downloaded checks run; play states
                    // are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (cacheService.isCached(uri))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.persisted)
                                {
                                    // User-downloaded item
                                    boolean delete = true;
                                    if (storeDownloads &&
                                        cacheService != null)
                                    {
                                        if (cacheItem.path != null &&
                                            cacheItem.path.length() > 0)
                                        {
                                            // Check whether the file exists
                                            String filename = cacheItem.path;
                                            filename = cacheService.getLocalPath(filename);
                                            File file = new File(filename);
                                            delete = !file.exists();
                                        }
                                    }

                                    if (delete)
                                    {
                                        cacheService.setPersisted(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean flagged = false;
                                        if (storeDownloads &&
                                            cacheService != null)
                                        {
                                            if (cacheItem.path != null &&
                                                cacheItem.path.length() > 0)
                                            {
                                                // Check whether the file exists
                                                String filename = cacheItem.path;
                                                filename = cacheService.getLocalPath(filename);
                                                File file = new File(filename);
                                                flagged = file.exists();
                                            }
                                        }

                                        if (flagged)
                                        {
                                            cacheService.setPersisted(uri, true);
                                        }
                                        else
                                        {
                                            cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result reaches onPostExecute as an Object and is cast back there.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground.
         */
        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean changed = (Boolean)o;
            // Rows are redrawn only for a run that was not cancelled and changed something, and
            // only while the list exists.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
