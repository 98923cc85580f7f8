/*
 * Runs an audio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, downloads through a bound AudioCacheService, and playlist loading, expanding and
 * saving through the Audio361063_PlaylistManager service, which answers with local broadcasts. The
 * playlist field is the shared hub: it is built from resources or arrives by broadcast, is handed
 * to the player service, and is checked by CacheSyncTask against cached files. onStart binds both
 * services and registers four receivers; onStop saves the playlist, unbinds and unregisters.
 * Context menu groups and dialogs 2 and 3 route per-track actions such as ringtones, sharing,
 * caching and track info.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.peldano.atifaslam.AudioService.PlayerState;
import com.peldano.atifaslam.Playlist.AdvanceReason;
import com.peldano.atifaslam.Playlist.ExpandMode;
import com.peldano.atifaslam.Playlist.RepeatMode;
import com.peldano.atifaslam.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport and mode button, and as the adapter's listener
 * for row taps and row context menus, so all user input on the screen funnels into onClick,
 * onTrackSelected, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio361063 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
	{

	private static boolean enabled = true;

	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the inflated music
	 * controls.
	 */
	private int toolbarColor;
	/**
	 * Text last given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the instance state and compared with the no_track string when the player stops.
	 */
	private String statusText;
	/**
	 * Set only by playerConnection and cleared in onDestroy; nearly every method null-checks it
	 * because the screen works before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the result of bindService in onStart and becomes true again when the connection
	 * arrives; onStop unbinds only when it is set.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
	 * and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * Scroll offset of the track info scroll view; refreshed from the view on each state save and
	 * reapplied by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Listener statistics text built by showTrackInfo; an empty or null value hides the whole
	 * statistics section of dialog 2.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null means dialog 3 has work pending. It is saved as
	 * a parcelable so a recreated screen still counts the fetch as active.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	MetadataTask infoTask;
	/**
	 * Read through isNotLastBadUrl: a live stream whose URI equals this value skips the network
	 * fetch and shows empty stats. Declared volatile, so a write from one thread is seen by reads
	 * on another.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the bundled track resources need expansion by the playlist manager; it gates the
	 * playlist save in onStop and the reload or re-expand in onRestart, and survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit track was asked for, track 0 is played once both the player
	 * service and the playlist exist.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the options menu; it is only set for playlists the
	 * manager expands.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is on screen; cleared by its OK button or by cancelling it, and saved so
	 * the dialog's contents can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once for the
	 * share text fallbacks.
	 */
	int appNameId = -1;
	/**
	 * Menu code 1, 2 or 3 (not the ringtone type 1, 2 or 4) waiting on a permission step, or -1.
	 * It doubles as the permission request code, so it must stay within those three values.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Track index paired with pendingRingtoneType; both are reset to -1 together whenever a
	 * permission flow ends, is refused or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from the podcast preferences each time the screen starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder until applyToolbarColors runs at the end of onCreate and replaces both colors
	 * from the theme or the toolbar swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * playerBound reflects a live connection; bindRequested stops onStart from binding a second
	 * time while a bind is still pending. onStop unbinds when either is set and resets both.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread, where
	 * dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It wins over
	 * pendingAutoPlay and is reset after one use so a later reconnect does not restart it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Save off the reference to the service
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Marking the bind live before updateSeekBar lets the seek bar, titles and play and
			// pause buttons reflect the service's current track right away.
			playerBound = true;

			updateSeekBar();

			// A service that is already paused gets the same blinking time display that the Paused
			// broadcast would start.
			if (audioService.getState() == PlayerState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes this screen's playlist. A service with a matching
				// playlist is adopted instead, so the activity, the adapter and the service share
				// one object and index changes made by the service show in the list. A service
				// playing some other playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service doesn't have a playlist, so send it ours
					audioService.setPlaylist(playlist);
					// Handing over a playlist never starts playback by itself. With idleCount 0
					// and auto advance off, the service stays idle until a start intent arrives.
					audioService.idleCount = 0;
					audioService.setAutoAdvance(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// The service has our playlist so get a reference to it
					playlist = servicePlaylist;
					audioService.idleCount = 0;
					audioService.setAutoAdvance(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// Autoplay can only run once a service exists, so a request that arrived before
				// the bind is honoured here; the explicit track wins over the default of track 0.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The indicators are redrawn from the stored preferences, which may differ from the
			// modes of the playlist just adopted from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared, so the next playTrackAt binds again.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Save off the reference to the service
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// The service is pointed at the shared cache file, then given this screen's own file
			// name through mergeAndDelete; the sync starts after both calls so it reads the
			// entries they leave.
			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.mergeAndDelete("Audio361063_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// A lost connection also drops cacheBinding, so nothing keeps using a binding to a
			// service that is gone.
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the current time label between visible and invisible. It is started when
	 * playback pauses and stopped, with the label forced visible, on Preparing, Playing and
	 * Stopped, so the label is never left hidden mid-blink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls the service's position once a second and reschedules itself only while the
			// service reports playing, so pausing or stopping ends the loop without an explicit
			// cancel.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();

				// A position of -1 means the service has none to report; the label then reads 0:00
				// instead of a formatted -1.
				if (position != -1)
				{
					seekBar.setProgress(position);

					String time = TimeFormat.format(position);
					setCurrentTime(time);
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Formats the given information about a track in a string.
	 * @param item the track to format.
	 * @return formatted information about the track.
	 */
	private String formatNowPlaying(final AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Metadata goes in brackets after the title, comma separated, in album, artist,
				// year order, skipping empty parts. Title "Song" with album "Live" and year "2001"
				// gives "Song (Live, 2001)"; with artist "Band" only it gives "Song (Band)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
							title += ", " + artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;

					title += ")";
				}

				if (item.shouldShareUri())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

				nowPlaying = title;
			}
			else
			{
				// Without a title the URL alone is used. With neither, the result stays empty.
				String url = item.uri;

				if (url != null && url.length() > 0)
					nowPlaying = item.uri;
			}
		}

		// The text is wrapped in the listening_to string only when there is something to say;
		// callers treat the empty result as a cue to fall back to the app name.
		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * ringtoneType is a menu code, 1 ringtone, 2 notification, 3 alarm, and is also used as the
	 * permission request code so onRequestPermissionsResult can tell which sound was wanted. The
	 * pending fields are stored first because the rationale dialog and the permission result
	 * arrive later.
	 */
	private void ensureStorageAndSetRingtone(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user confirms in a dialog
			// before the permission request; declining or cancelling clears the pending request so
			// a later result cannot act on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
                showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is read from pendingRingtoneType when the
									// button is tapped, which at that point still holds the menu
									// code stored above.
									ActivityCompat.requestPermissions(Audio361063.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRingtoneType);
									break;

								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							ringtoneType);
			}
			
		}
		else
		{
			// Request codes 1, 2 and 3 map to the ringtone types 1, 2 and 4
			switch (ringtoneType)
			{
				// The permission is already granted, so the sound is set at once and the pending
				// fields are cleared, as no result callback will follow.
				case 1:
					setAsRingtone(trackIndex, 1);
					break;

				case 2:
					setAsRingtone(trackIndex, 2);
					break;

				case 3:
					setAsRingtone(trackIndex, 4);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Loads the playlist for this activity using the playlist manager service.
	 * @param maxAgeMillisecs the maximum age of the saved playlist file.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The manager replies by broadcast: PLAYLIST_LOADED hands over the saved playlist, and
		// PLAYLIST_NOT_LOADED, for example when the file is missing or older than maxAgeMillisecs,
		// makes this screen expand the playlist from its resources.
		Intent intent = new Intent("com.peldano.atifaslam.Audio361063.PlaylistManager.action.LOAD",
				null, this, Audio361063_PlaylistManager.class);
		String fileName = "Audio361063_playlist.json";
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called by the file callbacks: the fetch is over, so a state save no longer records it and a
	 * cancel of the progress dialog has nothing left to stop.
	 */
	void clearTrackInfo()
	{
		infoTask = null;
		trackInfoItem = null;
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
	 * Fills the trackInfo fields that onPrepareDialog reads for dialog 2; album, artist and year
	 * are always left empty here, so those sections stay hidden.
	 */
	private void showTrackInfo(AudioItem item, ListenerStats stats)
	{
		String status = "";
		String title = null;
		String album = "";
		String artist = "";
		String year = "";

		// The test against ListenerStats.empty() uses !=, so only a result that is the same object
		// as that call's return is treated like null and shows no statistics.
		if (stats != null && stats != ListenerStats.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// A stream title is appended under the item title after a blank line, for example
			// "Radio" + two line separators + "Artist - Song".
			title = (stats.getStreamTitle().length() > 0)
					? item.title + lineSeparator + lineSeparator + stats.getStreamTitle() : item.title;

			status = getString((stats.serverStatus != 0) ? R.string.metadata_status_online
					: R.string.metadata_status_offline);

			// The status block lists online or offline, then current and unique listeners, peak,
			// maximum and bitrate, one per line, all from the given stats.
			status += lineSeparator +
					getString(R.string.metadata_current_listeners, stats.currentListeners,
							stats.uniqueListeners) +
					lineSeparator +
					getString(R.string.metadata_peak_listeners, stats.peakListeners) +
					lineSeparator +
					getString(R.string.metadata_max_listeners, stats.maxListeners) +
					lineSeparator +
					getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else
			title = item.title;

		trackInfoTitle = title;
		trackInfoShoutcast = status;
		trackInfoArtist = artist;
		trackInfoAlbum = album;
		trackInfoYear = year;
		trackInfoDescription = item.description;
	}

	/**
	 * Replaces the progress dialog with the track info dialog for the specified track.
	 * @param item the track to show.
	 * @param stats the listener statistics of a stream, or null.
	 */
	void showTrackInfoDialog(final AudioItem item, final ListenerStats stats)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// The swap is posted rather than done inline, so it runs on the handler's thread after
			// the caller returns. Removing dialog 3 discards the progress dialog so the next track
			// info request builds a fresh one.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					showTrackInfo(item, stats);
					// Resets the scroll offset so dialog 2 opens at the top, since onPrepareDialog
					// scrolls to this value.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the current player track as a ringtone or sound.
	 * @param trackIndex index of the selected track.
	 * @param ringtoneType 1 for a ringtone, 2 for a notification sound or 4 for an alarm sound.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		// Sounds are stored on external storage, so nothing is attempted unless it is mounted; the
		// toast names the sound type being set.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(trackIndex))
						? playlist.getItem(trackIndex) : null;

				if (item != null)
				{
					// A live stream has no file to store, and a ringtone needs telephony, so both
					// are refused with a toast; notification and alarm sounds are still allowed
					// without a phone.
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneAvailable() && ringtoneType == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// The work is done by SetRingtoneService, which gets the track, the
						// playlist's asset folder and the ringtone type 1, 2 or 4, and reports
						// back through the RINGTONE_SET or ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.peldano.atifaslam.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.peldano.atifaslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.peldano.atifaslam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sets the shuffle mode for the player. The mode remains in effect until it is changed.
	 * @param shuffleMode the new player shuffle mode.
	 * @param message optional message to display as a toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// The activity's playlist is shuffled first; the service's playlist, read next, is
			// shuffled only when isIdentical does not report it as the activity's own, so one list
			// is not shuffled twice.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			    playlist.shuffle();
		}

		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null ||
					!playlist.isIdentical(this.playlist)))
				playlist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);
		
		// Persisted under PLAYLIST_MODE; getShuffleMode reads this value first, so the stored
		// choice wins over the modes carried by a playlist that is loaded later.
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Updates the UI to reflect the specified shuffle mode.
	 * @param shuffleMode the shuffle mode to display.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			int color = inactiveColor;

			// SEQUENTIAL, and any mode without its own case, resets the icon and dims it; SHUFFLE
			// keeps the current icon and only switches to the active color.
			switch (shuffleMode)
			{
				default:
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;
			}

			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the repeat mode for the player. The mode remains in effect until it is changed.
	 * @param repeatMode the new player repeat mode.
	 * @param message optional message to display as a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		// Both the service and the activity's playlist receive the mode, since either may be the
		// copy used when playback advances.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				// Persisted under REPEAT_MODE and read back first by getRepeatMode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			int color = inactiveColor;
			
			// ONE_TRACK swaps to the repeat-one icon; OFF, ALL_TRACKS and any mode without its own
			// case use the plain repeat icon. OFF gets the dimmed color, the others the active
			// color.
			switch (repeatMode)
			{
				default:
				case OFF:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.
							getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
			}
			
			// Applied last for every mode, this SRC_IN filter decides the color the indicator
			// finally shows.
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives; dismissing the dialog with back or outside touch goes to the cancel listener
	 * instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).
    			setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
    			setNegativeButton(android.R.string.cancel, clickListener).
    			setOnCancelListener(cancelListener).
    			create().show();
	}
	
	/**
	 * Updates the state of the play and pause buttons to reflect the specified playing status.
	 * @param isPlaying true to update the buttons for when the player is playing, false for when
	 * it is not playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when the service is playing this screen's playlist; if it
		// plays another playlist this screen still offers play.
		boolean playing = (isPlaying && this.isPlayingThisPlaylist());
		
		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNotLastBadUrl(String url)
	{
		// A null URL returns false, so it is handled the same way as the remembered bad URL.
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Stores the pending sound, then asks the user to allow writing system settings. OK opens the
	 * system screen for this package with request code 50, and onActivityResult continues the
	 * flow; Cancel or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int buttonId)
			{
	            switch (buttonId)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					}

					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), clickHandler,
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands the specified playlist to the audio service, keeping the service's current track
	 * selected when the service already plays a matching playlist.
	 * @param playlist the playlist to hand over.
	 */
	private void attachPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// When the service's playlist differs in content but matches the new one, the new
				// playlist's current index is made to point at the track the service is on.
				Playlist.checkState();

				if (!servicePlaylist.contentEquals(this.playlist))
				{
					// A service playing an unrelated playlist keeps it: the method returns before
					// setPlaylist.
					if (!servicePlaylist.matches(playlist))
						return;

					// The service's own current index is used only if it still points at the
					// service's current item. Otherwise the item is searched for in the new
					// playlist, first as an item and then by URI; for example a track that moved
					// from index 3 to 5 is found at 5.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = playlist.indexOf(item);

							if (index == -1)
								index = playlist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}

					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}

				// The new playlist takes the service's player state, so the state saved by
				// savePlaybackState matches what the service is doing.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.idleCount = 0;
		}
	}

	/**
	 * Shows the specified string in a toast on the screen.
	 * @param message the toast message to display.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast object is reused, so quick repeated taps replace the shown text instead of
			// queuing a toast per tap.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int appBarTitleColor)
	{
		// -1 means the color is taken from the toolbar theme
		if (appBarTitleColor == -1)
		{
			// With -1, the active color is the primary color of the theme named by the
			// toolbar_theme attribute; when that attribute is 0, the active color is left as it
			// was.
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (toolbarThemeId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
				activeColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
			activeColor = appBarTitleColor;

		// The inactive color equals the active one unless a toolbar theme exists, in which case it
		// is a dimmed form of the active color.
		inactiveColor = activeColor;

		// If this is a custom theme, get the inactive color
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (toolbarThemeId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
			inactiveColor = ThemeUtils.getDimmedColor(themedContext, activeColor);
		}

		// Transport buttons and time texts get the active color; the shuffle and repeat indicators
		// start dimmed, and updateShuffleIndicator and updateRepeatIndicator later recolor them
		// for the current modes.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(activeColor);
	}

	private void setTotalTime(String time)
	{
		// The view is looked up lazily and cached; setCurrentTime and setTrackTitle follow the
		// same pattern.
		if (totalTimeView == null)
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void playTrackAt(int trackIndex)
	{
		// The playlist's index is set first, then the item is read through the adapter, so an
		// index the adapter cannot resolve starts nothing.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{
			// The service gets this screen's playlist, and the play intent carries the index so
			// the service starts that track.
			audioService.setPlaylist(playlist);
			audioService.idleCount = 0;
			audioService.setAutoAdvance(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX", trackIndex);
			// After the play intent, the cached title view is dropped so updateSeekBar, which only
			// fills the title while that field is null, shows the new track's text.
			startService(intent);

			// Clear the cached view
			trackTitleView = null;

			// Without a live bind the service is bound with the same intent, and
			// onServiceConnected then updates the seek bar; with a bind, the seek bar is updated
			// now.
			if (!playerBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) this.findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Returns the analytics event type name for this activity.
	 * @return the analytics event type name.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Takes a ringtone type of 1, 2 or 4, not a menu code; any other value throws
	 * IllegalArgumentException, so callers must convert menu code 3 to 4 first.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;

		switch (ringtoneType)
		{
			case 1:
				id = R.string.ringtone;
				break;

			case 2:
				id = R.string.notification_sound;
				break;

			case 4:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(id);
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even if the view cannot be found, so it still reaches the saved
		// instance state.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) this.findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Starts the expansion and loading of this activity's playlist. The playlist will be expanded
	 * by the playlist manager service and the refreshList() method in this activity will be
	 * called when it has been expanded.
	 */
	private void expandPlaylist()
	{
    	// The expander serves as a template: it carries the playlist id and the stored shuffle and
    	// repeat modes, and is passed to the manager through setCurrentPlaylist before the service
    	// starts, because the intent only carries resource ids and the file name.
    	Intent intent = new Intent("com.peldano.atifaslam.Audio361063.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Audio361063_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String playlistId = "Audio361063/" + "playlist_827309_681005_361063";

		expander.id = playlistId;
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio361063_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361063_track_files);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361063_track_titles);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361063_track_descriptions);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361063_track_types);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", "Audio361063_playlist.json");
		// The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show the progress indicator
		showRefreshProgress();
	}

	/**
	 * Runs once the screen has both its playlist and the cache service, whichever comes last.
	 */
	private void startCacheSync()
	{
		// Both a playlist and a cache service are needed; each caller tries, and only the call
		// that finds both present starts a task. Cancelling the old task matters because
		// onPostExecute skips its refresh once cancelled.
		if (playlist != null && cacheService != null)
		{
			if (cacheTask != null)
				cacheTask.cancel(true);

			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	private void refreshList()
	{
		// Without the list view there is nothing to refresh
		if (this.recyclerView == null)
			return;

		// The adapter is created once and afterwards only repointed at the new playlist, so the
		// RecyclerView keeps its adapter across reloads.
		if (this.recyclerView.getAdapter() == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio361063));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheSync();
		
		// Restore the saved top scroll position of the recycler view
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		
		// listIndex is the first fully visible row saved by savePlaybackState in the
		// activity-private preferences, not the shared mode preferences; it defaults to 0.
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay starts only when the service is preparing, or is paused on a different
		// playlist; otherwise the request is dropped without playing. autoPlayTrack is always
		// reset, and pendingAutoPlay is cleared in both branches.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingPlaylist))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !isPlayingPlaylist))
					playTrackAt(0);
			}
			else
			{
				return;
			}

			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Shared preferences file that stores the shuffle and repeat modes under PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences("com.example.audioapp.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();

		// A stored name is parsed with valueOf, which throws IllegalArgumentException for a name
		// the enum does not have. The fallbacks below run only when prefs is null: the playlist's
		// mode, then the service's, then OFF.
		RepeatMode repeatMode = (prefs != null)
				? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();

		// Same order as getRepeatMode: the stored name first, and only with no preferences the
		// playlist, then the service, then SEQUENTIAL.
		ShuffleMode shuffleMode = (prefs != null)
				? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}
	
	/**
	 * Saves the list position, and the player state and current track of the playlist.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			// -1 means no row is fully visible, for example in an empty list, so 0 is saved
			// instead.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				// Save the top index
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					// If we have a playlist, save the state and current track too
					if (playlist != null)
					{
						// playerState and currentTrack are written only while a playlist exists;
						// listIndex is written whenever the layout manager exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns true if the audio service is playing the playlist for this activity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Returns true if this activity can alter system settings.
	 * @return true if this activity can alter system settings.
	 */
	private boolean canWriteSettings()
	{
		// Before Android M no runtime check exists for writing system settings, so it is treated
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	private boolean isPhoneAvailable()
	{
		// A device that returns no TelephonyManager is treated as having a phone; only
		// PHONE_TYPE_NONE counts as none.
		boolean available = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null)
			available = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return available;
	}

	/**
	 * Starts displaying the refresh progress indicator in the action bar.
	 */
	private void showRefreshProgress()
	{
		boolean pending;

		// Before the options menu is created there is no item to animate, so the request is
		// remembered and onCreateOptionsMenu shows the spinner then.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			pending = false;
		}
		else
			pending = true;

		progressPending = pending;
	}

	/**
	 * Stops displaying the refresh progress indicator in the action bar.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		
		progressPending = false;
	}
	
	private void updateSeekBar()
	{
		// The seek bar is looked up on every call rather than cached, since onStop clears the
		// field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			// The bar is usable only while the service plays this playlist; otherwise it is
			// disabled so a drag cannot seek another playlist's track.
			if (audioService != null && this.isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasTrack())
				{
					// Max is the service's duration, in the same units as getPosition, so progress
					// maps straight onto the track.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int position = audioService.getPosition();
					
					if (position != -1)
					{
						seekBar.setProgress(position);
					
						String time = TimeFormat.format(position);
						setCurrentTime(time);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					setTotalTime((totalTime != -1) ?
							TimeFormat.format(totalTime) : "0:00");
					
					// While playing, the once-a-second progressUpdater loop is started here; it
					// stops itself once playing ends.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. A user drag seeks only if this playlist
				// is still playing, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (Audio361063.this.isPlayingThisPlaylist())
									audioService.seekTo(progress);
								
								String time = TimeFormat.format(progress);
								setCurrentTime(time);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{						
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist reaches the manager through the static setCurrentPlaylist, not the intent;
		// completion comes back as PLAYLIST_SAVED, or as ERROR with ERROR_SAVING.
		Intent intent = new Intent("com.peldano.atifaslam.Audio361063.PlaylistManager.action.SAVE",
				null, this, Audio361063_PlaylistManager.class);
		String fileName = "Audio361063_playlist.json";
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", fileName);
		Audio361063_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onTrackSelected(int index)
	{
		// A negative index, such as a row without a position, is ignored.
		if (index < 0)
			return;

		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
			return;

		// Each entry encodes the action in its group id and the track index in its item id;
		// onContextItemSelected decodes both. Groups are 6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share, and CacheMenu adds the cache and playback entries handled as groups 11
		// to 19.
		if (playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Track Info
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only when the device has telephony, matching the
			// refusal in setAsRingtone.
			if (ringtoneMenuEnabled && isPhoneAvailable())
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationMenuEnabled)
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmMenuEnabled)
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);

			CacheMenu.addTrackEntries(menu, index, playlist, cacheService, audioService);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio361063_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returned from the write settings screen
			case 50:
			{
				// Request code 50 comes from requestWriteSettingsPermission. The result code is
				// not consulted; the permission is checked again directly, and if granted the
				// stored request continues to the storage check.
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
						ensureStorageAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int controlId = view.getId();

		if (controlId == R.id.play)
		{
			// Play hands over this screen's playlist and starts the service at the playlist's
			// current index, or 0 when there is no playlist; with no service bound the tap does
			// nothing.
			if (audioService != null)
			{
				audioService.setPlaylist(this.playlist);
				audioService.idleCount = 0;
				final Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX", index);
				intent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (controlId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (controlId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (controlId == R.id.prev)
		{
			// When this playlist is playing, previous and next go to the service; otherwise only
			// the playlist's current index moves and the rows are redrawn, without starting
			// playback.
			if (this.isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (controlId == R.id.next)
		{
			if (this.isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (controlId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new mode.
			ShuffleMode shuffle = this.getShuffleMode();
			String message;
			
			if (shuffle == ShuffleMode.SEQUENTIAL)
			{
				shuffle = ShuffleMode.SHUFFLE;
				message = this.getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffle = ShuffleMode.SEQUENTIAL;
				message = this.getString(R.string.audio_shuffle_is_off);
			}
			
			this.setShuffleMode(shuffle, message);
		}
		else if (controlId == R.id.indicator_repeat)
		{
			RepeatMode repeat = this.getRepeatMode();
			String message;
			
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
			// each step.
			switch (repeat)
			{
				case OFF:
					repeat = RepeatMode.ONE_TRACK;
					message = this.getString(R.string.repeating_current_song);
					this.setRepeatMode(repeat, message);
					break;
					
				case ONE_TRACK:
					repeat = RepeatMode.ALL_TRACKS;
					message = this.getString(R.string.repeating_all_songs);
					this.setRepeatMode(repeat, message);
					break;
					
				case ALL_TRACKS:
					repeat = RepeatMode.OFF;
					message = this.getString(R.string.repeat_is_off);
					this.setRepeatMode(repeat, message);
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// Track entries carry the track index as their item id, so -1 marks an item this screen
		// did not add and it goes to the base class.
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean handled = true;

		switch (item.getGroupId())
		{
			// Only the item to fetch is recorded; showDialog(3) leads to onPrepareDialog, which
			// starts the fetch that fits the track type.
			case 6:
			{
				// Get the track info
				if (this.playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				break;
			}

			// Groups 1 to 3 all follow the same chain: write-settings permission, then storage
			// permission, then SetRingtoneService; the menu code, not the ringtone type, is passed
			// on.
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
						ensureStorageAndSetRingtone(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}

				break;
			}

			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						ensureStorageAndSetRingtone(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}

				break;
			}

			case 3:

				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						ensureStorageAndSetRingtone(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}

				break;

			case 4:

				if (shareMenuEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null)
						{
							// When formatNowPlaying has nothing to say, the share text falls back
							// to the app name, as the share menu item does.
							String message = formatNowPlaying(audioItem);

							if (message.length() == 0)
								message = getString(R.string.listening_to,
										ColorHelper.getAppName(this, appNameId));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(Audio361063.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio361063.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
						startActivity(intent);
				}

				break;

			case 11:

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Two distinct request codes keep the play and load PendingIntents apart,
						// since PendingIntents with the same code and equal intents would be
						// treated as the same one.
						int autoplayCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						// The play intent names the track index, the playlist id, the manager's
						// action prefix and a PendingIntent that reloads this screen's playlist
						// file, so the service can be started once the download finishes even if
						// this screen is gone.
						Intent autoplayIntent = new Intent("com.peldano.atifaslam.audio.action.PLAY",
								null, this, AudioService.class);
						autoplayIntent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX", index);
						autoplayIntent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);

						if (playlist != null)
							autoplayIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_ID", playlist.id);

						autoplayIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_MANAGER_PREFIX",
								Audio361063_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
							autoplayIntent.putExtra("com.peldano.atifaslam.extra.TITLE", trackTitle);

						Intent loadIntent = Audio361063_PlaylistManager.createLoadIntent(this, "Audio361063_playlist.json");
						PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

						autoplayIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this,
								autoplayCode, autoplayIntent, 0);

						if (pendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}

						// A bound cache service takes the download directly; otherwise a DOWNLOAD
						// intent starts the service with the same URI and autoplay PendingIntent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							final Intent intent = new Intent("com.peldano.atifaslam.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY", true);
							intent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;

			case 12:

				// Group 12 downloads without autoplay, through the bound service or a DOWNLOAD
				// intent with AUTOPLAY false; live streams and items that are not downloadable are
				// skipped.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
					{
						if (cacheService != null)
							cacheService.startDownload(audioItem.uri);
						else
						{
							final Intent intent = new Intent(
									"com.peldano.atifaslam.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				break;

			case 13:

				// Cancelling needs the bound service; there is no intent fallback as for downloads
				// and deletes.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}

				break;

			case 14:
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
			{
				// Pause and stop act only on the track the service is currently playing from this
				// playlist; for any other row the entry does nothing.
				boolean canActOnChange = (audioService != null && playlist != null) &&
						(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

				if (canActOnChange)
				{
					audioService.idleCount = 0;
					audioService.setAutoAdvance(false);
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case 17:
			{
				boolean canActOnChange = (audioService != null && playlist != null) &&
						(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

				if (canActOnChange)
				{
					audioService.idleCount = 0;
					audioService.setAutoAdvance(false);
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			case 18:
			{
				// Rewind seeks the service to 0 when the row is the current track, and resets the
				// stored progress for the track's URI whenever the cache service is bound; the
				// rows are redrawn only if something changed.
				if (audioService != null && playlist != null)
				{
					boolean canActOnChange = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					boolean needUpdate = false;

					if (canActOnChange)
					{
						audioService.idleCount = 0;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(this.playlist.getUri(index), 0);

						needUpdate = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(this.playlist.getUri(index), 0);
						needUpdate = true;
					}

					if (needUpdate)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			case 19:

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Deleting uses the bound service when present, otherwise a DELETE intent
						// with the same URI.
						if (cacheService != null)
							cacheService.deleteCached(audioItem.uri);
						else
						{
							Intent intent = new Intent("com.peldano.atifaslam.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}

				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The local broadcast manager is fetched first because onStart registers every receiver
		// through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
    	this.setToolbarTitle(R.string.Audio361063_activity_title);

		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id defined inside the inflated layout, so R.id.music_controls still
			// finds the controls in onToolbarSwatchReady.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();

			if (inflated ==  null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);

		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) this.findViewById(R.id.next);

		if (button != null)
			button.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The layout must contain the recycler view, since its result is used here without a null
		// check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name id is not yet resolved.
		if (appNameId == -1)
			appNameId = ColorHelper.getAppNameId(this);

		boolean trackInfoActive = false;

		if (savedInstanceState != null)
		{
			// A fetch still in progress, marked by a restored trackInfoItem, counts as active as
			// well, which makes the playlist load below skip its one-day age limit.
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null)
				trackInfoActive = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is not already busy, an expandable playlist is loaded from its saved file
		// and a plain one is built from resources at once. If it is busy, for example after
		// recreation, this screen waits for its broadcast and only shows the spinner when it is
		// expanding.
		if (!Audio361063_PlaylistManager.isLoading(this))
		{
			// Check if there are bundled tracks
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio361063_track_types, R.array.Audio361063_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// One day. While track info is shown or being fetched, 0 is passed
				// instead.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// A playlist that needs no expansion is built right here and shown without
				// involving the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				String playlistId = "Audio361063/" + "playlist_827309_681005_361063";
				expander.id = playlistId;
				expander = expander.fromResources(this, R.array.Audio361063_track_files,
						R.array.Audio361063_track_titles, R.array.Audio361063_track_descriptions,
						R.array.Audio361063_track_types);

				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Check if there are bundled tracks
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio361063_track_types, R.array.Audio361063_track_files);
			}

			if (Audio361063_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			this.lastRotation = display.getRotation();

		// -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Track info
			case 2:

				// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
				// time dialog 2 is shown.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			// Progress while getting the track info
			case 3:

				// Cancelling stops the running fetch and removes the dialog so the next request
				// builds a new one; with no task running, cancel only dismisses it.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				return pd;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Initializes the contents of the Activity's standard options menu.
	 * @param menu the options menu in which to place your items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed entirely when the
		// share action is off.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	        	if (shareItem != null)
	        	{
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The running fetch is cancelled and the service reference dropped so no callback uses
		// them after the activity is gone.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The repeat menu items need a playlist; without one they fall through to the base
			// class.
			case R.id.repeat_mode_off:

				if (playlist != null)
				{
					RepeatMode repeat = RepeatMode.OFF;
					this.setRepeatMode(repeat, null);
					handled = true;
				}
				
				break;

			case R.id.repeat_mode_single:

				if (playlist != null)
				{
					RepeatMode repeat = RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeat, null);
					handled = true;
				}
				
				break;
				
			case R.id.repeat_mode_all:

				if (playlist != null)
				{
					RepeatMode repeat = RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeat, null);
					handled = true;
				}

				break;

			// The shuffle items set the mode without setting handled, so the item is also offered
			// to the base class.
			case R.id.shuffle_mode_off:
				{
					ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
					this.setShuffleMode(shuffle, null);
				}
				break;
				
			case R.id.shuffle_mode_on:
				{					
					ShuffleMode shuffle = ShuffleMode.SHUFFLE;
					this.setShuffleMode(shuffle, null);
				}
				break;

			case R.id.stop:

				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case R.id.goto_current_track:

				// This entry always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.share:
				{
					String message = "";

					// Share text prefers the service's current title, skipping the no_track
					// placeholder, plus the URL for streams. Next comes the selected playlist
					// item, and last the app name.
					if (audioService != null && audioService.hasTrack())
					{
						// The service's title counts only when it is not the no_track text; the
						// URI of a stream that asks for sharing is then appended after a space.
						String title = audioService.getNowPlayingText();

						if (title != null && title.length() > 0 &&
								!title.equals((getString(R.string.no_track))))
							message = getString(R.string.listening_to, title);

						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null && audioItem.shouldShareUri())
						{
							if (message.length() > 0)
								message += " ";

							message += audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						message = formatNowPlaying(playlist.getCurrentItem());
					}

					if (message.length() == 0)
						message = getString(R.string.listening_to, ColorHelper.getAppName(this, appNameId));

					Intent share = new Intent(android.content.Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(android.content.Intent.EXTRA_TEXT, message);
					startActivity(share);
					handled = true;
				}
				break;

			case R.id.refresh:
			{
				// The list position and player state are saved before expanding, so refreshList
				// can restore the scroll position when the new playlist arrives.
				savePlaybackState();
				// Always expand the playlist
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on pause covers every way of leaving the screen, including being killed without
		// onStop.
		this.savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each section (artist, album, year, statistics, description) is shown with its
			// heading and divider only when its text is non-empty, and hidden entirely otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				// An empty title shows the track_has_no_title text instead of a blank line.
				String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title);

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null)
					titleTextView.setText(title);

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);

					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);

					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);

					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);

					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);

					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);

					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);

					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);

					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);

					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);

					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);

					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);

					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeadingView =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);

					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.
								findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling earlier would have no content height to move through.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);

					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);

					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				// Live streams ask the stream for metadata unless their URL is the remembered bad
				// one, which goes straight to dialog 2 with empty stats.
				if (item.type.isLiveStream())
				{
					if (isNotLastBadUrl(item.uri))
					{
						trackInfoItem = item;
						StreamMetadataTask.PlaylistCallback callback = new Audio361063_TrackMetadataCallback(this, item);

						StreamMetadataTask task = new StreamMetadataTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfoDialog(item, ListenerStats.empty());
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoListener callback = new Audio361063_TrackInfoCallback(this, item);

					// Assets are read through a file descriptor; the playlist folder is prefixed
					// when set, for example folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						infoTask = task;

						try
						{
							String fileName = item.uri;
							String folder = playlist.folder;

							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;

							AssetFileDescriptor afd = getAssets().openFd(fileName);

							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ex)
						{
							// A failed open clears the fetch state and, on the handler, removes
							// the progress dialog and shows an error toast.
							ex.printStackTrace();
							infoTask = null;
							trackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio361063.this,
												R.string.error_getting_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						// Any other track is fetched over HTTP from its URI.
						HttpMetadataTask task = new HttpMetadataTask(callback);
						infoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Without an item to fetch the progress dialog is removed and an error is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							Toast.makeText(Audio361063.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null)
		{
			SubMenu submenu = shuffleModeMenuItem.getSubMenu();

			if (submenu != null)
			{
				// The check marks follow the stored modes, so they match the indicators even if a
				// playlist carries other modes.
				MenuItem shuffleModeSubMenuItem = submenu.
						findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleModeSubMenuItem != null)
					shuffleModeSubMenuItem.setChecked(true);
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null)
		{
			SubMenu submenu = repeatModeMenuItem.getSubMenu();

			if (submenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int menuId = -1;

				switch (repeatMode)
				{
					default:
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem mi = submenu.findItem(menuId);

				if (mi != null)
					mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu code, so 3 becomes ringtone type 4 for the alarm. A denied
		// permission does nothing, and the pending fields are cleared afterwards in every case,
		// including codes passed to the base class.
		switch (requestCode)
		{
			case 1:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingTrackIndex, 1);

				break;

			case 2:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingTrackIndex, 2);

				break;

			case 3:

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingTrackIndex, 4);

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning to an expandable playlist: an EXPANDED status triggers a fresh expansion, and
		// SAVED reloads the file if it is under a day old; any other status changes nothing.
		if (this.playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Audio361063_PlaylistManager.getStatus(this);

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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being retained across a configuration change; onPause
		// clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the info task item
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);

		// Save the last bad URL
		outState.putString("LastBad7Html", lastBadUrl);

		// The keys written here must match the ones onCreate reads; the scroll offset is refreshed
		// only while dialog 2 is showing.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position of the track info
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when the Activity is becoming visible to the user.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// The player service is bound with the START action so it is created if needed;
		// bindRequested guards against a second bind before the first connects.
		if (!playerBound && !bindRequested)
		{
			bindRequested = true;
			final Intent intent = new Intent("com.peldano.atifaslam.audio.action.START", null,
					this, AudioService.class);
			
			intent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound separately; its connection merges cache files and starts the
		// cache sync.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			// Every receiver is registered only when its field is null, and onStop unregisters it
			// and nulls the field, so each start registers exactly once.
			IntentFilter filter = new IntentFilter("com.peldano.atifaslam.broadcast.STATE_CHANGED");
			filter.addAction("com.peldano.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.peldano.atifaslam.broadcast.POSITION_CHANGED");
			filter.addAction("com.peldano.atifaslam.broadcast.TRACK_CHANGED");
			filter.addAction("com.peldano.atifaslam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
				broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldano.atifaslam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.peldano.atifaslam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			
			if (this.ringtoneReceiver != null)
				broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldano.atifaslam.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.peldano.atifaslam.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			
			if (this.playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Runs with whatever service is already known; a fresh bind updates the seek bar again on
		// connection.
		this.updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (this.playlistExpandable)
		{
			if (!Audio361063_PlaylistManager.isSaving(this))
				this.savePlaylist();
		}

		// The cache task reads the services that are about to be unbound, so it is cancelled
		// first.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (playerBound || bindRequested)
		{
			this.unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound)
		{
			this.unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		if (this.playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		// Stop the refresh progress indicator
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int appBarTitleColor)
	{
		// -1 means no swatch color, in which case the controls keep their background and only the
		// text and icon colors are applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout mediaControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);

			if (mediaControlsLayout != null)
				mediaControlsLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(appBarTitleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.peldano.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.peldano.atifaslam.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Listens for broadcasts from the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needRestart is worked out against the old playlist, before the field is
				// replaced: the service takes the new one only when it is idle or already playing
				// a matching playlist.
				boolean needRestart = true;

				// Don't hand the playlist to the player service when there is no service or
				// when it plays a different playlist
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)))
					needRestart = false;

				// Save the repeat and shuffle modes here before this activity gets
				// the playlist. We don't want to use the copy that was saved because the
				// user may have made changes to the mode since then
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The playlist arrives through the manager's static getCurrentPlaylist, not the
				// intent; the stored modes replace the ones saved in the file.
				Playlist playlist = Audio361063_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio361063.this.playlist = playlist;
					Audio361063.this.playlist.repeatMode = repeatMode;
					Audio361063.this.playlist.shuffleMode = shuffleMode;

					attachPlaylist(Audio361063.this.playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist to the file
					savePlaylist();

					// attachPlaylist already hands the playlist over in most cases; this second
					// setPlaylist also covers a matching service that attachPlaylist left alone.
					if (needRestart)
					{
						audioService.setPlaylist(Audio361063.this.playlist);
						audioService.idleCount = 0;
					}

					updateSeekBar();

					// A paused service playing this playlist gets the blinking time display, as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == PlayerState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale saved playlist is rebuilt from the bundled resources.
				expandPlaylist();
			}
			else if ("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needRestart = true;

				// Don't hand the playlist to the player service when there is no service or
				// when it plays a different playlist
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(playlist)))
					needRestart = false;

				// Save the repeat and shuffle modes here before this activity gets
				// the playlist. We don't want to use the copy that was saved because the
				// user may have made changes to the mode since then
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio361063_PlaylistManager.getCurrentPlaylist();

				if (playlist != null)
				{
					Audio361063.this.playlist = playlist;
					Audio361063.this.playlist.repeatMode = repeatMode;
					Audio361063.this.playlist.shuffleMode = shuffleMode;

					attachPlaylist(Audio361063.this.playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needRestart)
					{
						audioService.setPlaylist(Audio361063.this.playlist);
						audioService.idleCount = 0;
					}
				}

				// Expansion is over, so the spinner stops whether or not a playlist was delivered.
				hideRefreshProgress();
			}
			else if ("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.peldano.atifaslam.Audio361063.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String result = intent.getStringExtra("com.peldano.atifaslam.PlaylistManager.extra.STATUS");

				if (result != null)
				{
					// The status string is parsed with valueOf, which throws
					// IllegalArgumentException for an unknown name; only an expansion error stops
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(result);

					switch (status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for broadcasts from the audio cache service.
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
	 * Listens for broadcasts from the audio player service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts from a service playing another playlist are ignored entirely, so this
			// screen's controls only follow its own playlist.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.peldano.atifaslam.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.peldano.atifaslam.extra.STATE");
				intent.getIntExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
				PlayerState playerState = PlayerState.valueOf(state);

				switch (playerState)
				{
					// Preparing shows the new title, the pause button and a zeroed time, and stops
					// any blinking left over from a pause.
					case Preparing:

						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTime("0:00");
						break;

					case Playing:

						// Playing calls updateSeekBar, which sets the new duration and restarts
						// the once-a-second progress loop.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Paused:

			    		updatePlayPauseButtons(false);

			    		if (blinker != null)
			    			blinker.start();
			    		
						break;

					// Stopped zeroes the bar and time and shows the play button; the title is
					// cleared unless it holds the no_track text.
					case Stopped:

						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// If the title is the prepared/error message leave it, otherwise clear it
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");

						break;

					default:
						break;
				}

				// Every state change also redraws the rows, since they show each track's playing
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.peldano.atifaslam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The service reports a new position directly, which keeps the bar right after
					// a seek while paused, when no polling loop runs.
					int position = intent.getIntExtra("com.peldano.atifaslam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormat.format(position);
					setCurrentTime(time);
				}
			}
			else if ("com.peldano.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.peldano.atifaslam.extra.NOW_PLAYING_TEXT");

				// An empty title shows the no_track text. While stopped, any other title is
				// cleared unless the current text is the no_track text.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == PlayerState.Stopped)
				{
					// If the title is the prepared/error message leave it, otherwise clear it
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					title = "";
				}

				setTrackTitle(title);
			}
			else if ("com.peldano.atifaslam.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.peldano.atifaslam.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.peldano.atifaslam.extra.ERROR_MESSAGE");

				// A player error replaces the title with the error message.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Synchronises the cache states of the playlist's tracks with the files on the device and
	 * with the state of the player service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; startCacheSync does so. doInBackground reads the activity's
		 * fields on a background thread.
		 */
		Audio361063 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean needRefresh = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// keepOffline decides whether downloaded files count as stored; when false every
				// persisted entry is reset. resumeDownloads decides whether queued downloads
				// restart.
				final boolean keepOffline = DownloadPolicy.canStoreDownloads();
				final boolean resumeDownloads = DownloadPolicy.canResumeDownloads();

				if (activity.audioService != null)
				{
					final boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, currentItem is AudioItem.empty(), and
					// isCurrent is only acted on together with isPlayingThisPlaylist.
					final AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							final String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								// A persisted entry whose file is gone, or any persisted entry
								// when offline storage is off, is unpersisted. A downloaded but
								// unpersisted entry is persisted when its file exists, otherwise
								// reset to NONE.
								if (cacheItem.persisted)
								{
									boolean isCached = (keepOffline && isCachedFile(activity, cacheItem.path));

									if (!isCached)
									{
										activity.cacheService.setPersisted(url, false);
										needRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean isCached = (keepOffline && isCachedFile(activity, cacheItem.path));

									if (isCached)
										activity.cacheService.setPersisted(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);

									needRefresh = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued downloads restart when allowed. A track still marked
								// PLAYING or STREAMING but no longer the service's current one is
								// marked STOPPED.
								if (resumeDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.startDownload(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										!(isPlayingThisPlaylist && isCurrent))
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other state it is
							// skipped, so needRefresh is not set for it.
							if (isPlayingThisPlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								else
									continue;

								needRefresh = true;
							}
						}
					}
				}
				else
				{
					// Without a player service only the file checks run; entries that are already
					// consistent are skipped with continue and do not trigger a refresh.
					final int size = activity.playlist.size();

					for (int i = 0; i < size && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							final String url = item.uri;

							if (activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.persisted)
								{
									if (keepOffline && isCachedFile(activity, cacheItem.path))
										continue;

									activity.cacheService.setPersisted(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (keepOffline && isCachedFile(activity, cacheItem.path))
										activity.cacheService.setPersisted(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}

								needRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
			}

			// The flag is boxed because the raw AsyncTask type passes results as Object.
			return new Boolean(needRefresh);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needRefresh = (Boolean) result;

			// A cancelled task skips its redraw, so only the newest sync refreshes the rows.
			if (!this.isCancelled() && needRefresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns true if the cache service holds a local file for the specified path.
	 * @param activity the activity whose cache service is asked.
	 * @param path the path of the cached item.
	 * @return true if the local file exists.
	 */
	static boolean isCachedFile(Audio361063 activity, String path)
	{
		// A null or empty path returns false without touching the file system; otherwise the local
		// path from the cache service is checked for an existing file.
		return activity.cacheService != null && path != null && path.length() > 0 &&
				new File(activity.cacheService.getLocalPath(path)).exists();
	}
}
