/*
 * Shows one fixed audio playlist and controls a separate playback service that plays it. The
 * playlist is either built directly from resource arrays or comes from the playlist manager
 * service, which loads, expands or saves it and reports back through local broadcasts. onStart
 * binds the player and cache services and registers the broadcast receivers; onStop saves, unbinds
 * and unregisters them all. Player broadcasts update the title, seek bar and buttons only while
 * the service is playing this screen's list. Context menu actions open track info dialogs, assign
 * a track as ringtone, notification or alarm sound, share it, or drive cache downloads. A
 * background task keeps each track's cache state in line with the files on disk and with the
 * player.
 */
package com.peldano.atifaslam;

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
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

public class Audio361064 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Stays -1 until onCreate resolves it through ColorHelper; share actions use it to put the app
	 * name into the "listening to" text.
	 */
	int appNameId = -1;
	/**
	 * Set by onToolbarSwatchReady only when a real background color arrives, and painted onto the
	 * music controls.
	 */
	private int toolbarColor;

	/**
	 * -1 means no save is waiting. Type 1 is ringtone, 2 is notification sound and 3 is alarm
	 * sound, the same numbers as the context menu groups and the permission request codes. Both
	 * values are kept while the user is in the settings screen or a permission dialog. They are
	 * reset to -1 on cancel, on denial and after the save runs.
	 */
	private int pendingPermissionType = -1, pendingPermissionTrack = -1;
	/**
	 * Replaced whenever the playlist manager reports a loaded or expanded list, and can become the
	 * service's own instance once the service connects. It stays null until an expandable playlist
	 * has been loaded.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBindRequested keeps onStart and playTrack from binding a second time before the
	 * connection reports back. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects; no other shown code reads it.
	 */
	private AudioCacheApi cacheListener;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	private ImageButton playButton, pauseButton;
	private Toast toast = null;
	private CacheSyncTask cacheTask;
	/**
	 * playlistExpandable means the list comes from the playlist manager (load, expand, save)
	 * rather than being built in place. needRefreshAction keeps the refresh menu item. When
	 * autoPlayPending is set, the next service connection or list refresh plays track 0.
	 */
	private boolean playlistExpandable, autoPlayPending, needRefreshAction;
	/**
	 * True while the refresh item's progress view must be applied as soon as the menu item exists;
	 * it is carried across recreation under the key "StartProgressWhenActionReady".
	 */
	private boolean refreshRunning;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * used once, by either the service connection or refreshList, which both reset it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Placeholders until applyThemeColors runs. normalColor tints active controls. selectedColor
	 * is the dimmed variant that the shuffle and repeat indicators use when their mode is off.
	 */
	private int normalColor = 0xdfffffff, selectedColor = 0xdfffffff;

	private boolean cacheServiceBound;

	/**
	 * These flags decide which context menu entries are offered, and onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true, shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
	 * across recreation and compared with the no_track string to decide whether a stopped player
	 * clears the title.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * On connect, this screen and the service first agree on a playlist. The screen either adopts
	 * the service's instance when it is the same list, or hands its own list to a service that has
	 * none. Any pending autoplay request is then carried out.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; the service instance is read from its
			// serviceReference.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlayerState.Paused)
				startTimeBlink();

			// The playlist is still null while an expandable list is loading;
			// PlaylistManagerReceiver syncs it with the service once it arrives.
			if ((playlist != null) && (audioService != null))
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				// A service that is playing some other non-empty list is left alone: only a
				// matching list is adopted, and only an empty or missing one is replaced.
				if ((playingPlaylist != null) && (playingPlaylist.size() != 0))
				{
					// Adopt the service's playlist if it is the same list
					if (playlist.matches(playingPlaylist))
					{
						// After adoption the screen and the service work on the same object, so
						// current index and state changes are seen by both, and the adapter shows
						// the playing track.
						playlist = playingPlaylist;
						// Every place here that hands the service a playlist also resets idleCount
						// and turns auto-advance off.
						audioService.idleCount = 0;
						audioService.setAutoAdvance(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playingPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.idleCount = 0;
					audioService.setAutoAdvance(false);
				}

				// An explicit autoPlayTrack takes precedence over autoPlayPending. Both are
				// cleared, so a later rebind does not start playback again.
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

			// Both indicators read the modes from preferences first, so they show what the user
			// last chose, not necessarily the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// serviceBindRequested stays set, so onStart will not bind again until onStop has
			// cleared both flags.
			serviceBound = false;
		}
	};

	/**
	 * The cache service may connect before or after the playlist exists; startCacheSync runs only
	 * once both are present, so whichever comes last starts the sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// Points the service at the shared "audio_cache.dat" file, then calls mergeAndDelete
			// with this screen's own cache file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio361064_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Dropping cacheServiceBound also lets the next onStart bind again.
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Reposts itself every 1000 ms while the service reports playing, and stops once it does not;
	 * updateSeekBar starts it again. A position of -1 is passed to setProgress as is, which the
	 * seek bar clamps to its minimum, and the label shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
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

					// Keep updating while playing
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio361064.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * When given -1, the color comes from the primary color of the theme behind the toolbar_theme
	 * attribute. If that attribute is missing, normalColor keeps its earlier value. Any other
	 * argument becomes normalColor directly. selectedColor is then derived from normalColor, and
	 * every control found in the layout is tinted.
	 */
	private void applyThemeColors(int swatchColor) // If -1 set to theme toolbar color
	{
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

		if (swatchColor == -1)
		{
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				normalColor = swatchColor;
			}
		}
		else
		{
			normalColor = swatchColor;
		}

		// Update view icons
		selectedColor = normalColor;
		// Without a toolbar theme, selectedColor equals normalColor, so the indicators show no
		// on/off difference.
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			selectedColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), normalColor);
		}

		// Each lookup is null-checked because the music controls come from a view stub and may not
		// have been inflated.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(normalColor, mode);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(normalColor, mode);

		TextView track_title = (TextView)findViewById(R.id.track_title);
		if (track_title != null)
			track_title.setTextColor(normalColor);
		TextView time_current = (TextView)findViewById(R.id.time_current);
		if (time_current != null)
			time_current.setTextColor(normalColor);
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(normalColor, mode);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(normalColor, mode);

		// The indicators get the dimmed color here; updateShuffleIndicator and
		// updateRepeatIndicator then recolor them by mode.
		ImageView indicator_shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null)
			indicator_shuffle.setColorFilter(selectedColor, mode);
		ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null)
			indicator_repeat.setColorFilter(selectedColor, mode);

		TextView time_total = (TextView)findViewById(R.id.time_total);
		if (time_total != null)
			time_total.setTextColor(normalColor);
	}

	/**
	 * Text and scroll offset of the track info dialog. onPrepareDialog copies them into the views,
	 * and they are saved in instance state so the dialog comes back after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, so a recreated screen
	 * starts the fetch again when the progress dialog is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
	 * screen can cancel it.
	 */
	MetadataTask pendingTask;
	/**
	 * A live stream whose URI equals this value is not queried again. It is saved under the key
	 * "LastBad7Html" and read back in onCreate.
	 */
	volatile String lastBadUrl;


	/* State fields for dialog status */
	boolean showingTrackInfo;
	/**
	 * Created during construction on the main thread, so runnables posted to it run on the main
	 * thread. This lets showTrackInfo be called from any thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * A null URI counts as bad, because the check needs a non-null value that differs from
	 * lastBadUrl.
	 */
	boolean isNotLastBadUrl(String url)
	{
		return ((url != null) && !url.equals(lastBadUrl));
	}

	// Called by the file callbacks: the fetch is over, so a state save no longer records it and a
	// cancel of the progress dialog has nothing left to stop.
	void resetTrackInfoState()
	{
		pendingTask = null;
		pendingItem = null;
	}

	// New info opens at the top; onPrepareDialog scrolls the view to this offset.
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// A file has no listener statistics.
	void prepareTrackInfoDialog()
	{
		trackInfoShoutcast = "";
	}

	// Show track info from service or task
	void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats)
	{
		// The pending state is cleared at once, so a state save taken before the posted runnable
		// runs does not restart the fetch.
		pendingTask = null;
		pendingItem = null;
		// The dialog work is posted because callers may be off the main thread.
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Update state
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText = "";
					// Listener lines are added only for a real stats object. onPrepareDialog
					// passes ListenerStats.empty() for a known-bad stream, and that case falls to
					// the plain title.
					if ((listenerStats != null) && (listenerStats != ListenerStats.empty()))
					{
						String newline = System.getProperty("line.separator");
						if (listenerStats.getStreamTitle().length() > 0)
							trackInfoTitle = audioItem.title + newline + newline + listenerStats.getStreamTitle();
						else trackInfoTitle = audioItem.title;
						// Example: with a non-zero serverStatus, a stream title "Song" and item
						// title "Radio", the title becomes "Radio", two line breaks, then "Song",
						// and the listener block starts with the online status line followed by
						// current, peak and max listeners and the bitrate.
						shoutcastText = getString((listenerStats.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
								+ getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, listenerStats.bitrate);
					}
					else trackInfoTitle = audioItem.title;
					trackInfoShoutcast = shoutcastText;
					// Stream results carry no artist, album or year, so these sections stay
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// The dialog opens at the top for every new result.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog calls onPrepareDialog on every show, which is where these fields
					// are copied into the views.
					showDialog(DIALOG_TRACK_INFO);

					isNotLastBadUrl(audioItem.uri);
				}
			});
	}

	//========================================================================================================
	// Broadcast receiver classes

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the cache service's STATUS_CHANGE and LOADED broadcasts.
		 */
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

	}// BroadcastReceiver

	/**
	 * Handles the player's state, position, title and error broadcasts. Each one is ignored while
	 * the service plays a list other than this screen's, so another screen's playback never
	 * changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.peldano.atifaslam.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.peldano.atifaslam.extra.STATE");
				int playerTypeValue = intent.getIntExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlayerState constant; valueOf throws on
				// null or on any other text.
				switch (AudioService.PlayerState.valueOf(stateText))
				{
					// The pause button appears while the track is still preparing, and the time
					// resets to "0:00" before any position arrives.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					// On stop the title is cleared unless it already shows the no_track message,
					// so that message survives a stop.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						if (statusText != null)
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

						break;
					}
					// updateSeekBar reads the new duration and restarts the once-a-second progress
					// updates.
					case Playing:
					{
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					// While paused the current time blinks, driven by blinkTask.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}
					default:
						break;
				}

				// Rows are redrawn because each one shows its track's play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.peldano.atifaslam.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek bar
				if (seekBar != null)
				{
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar sets from the service's duration.
					int seekPosition = intent.getIntExtra("com.peldano.atifaslam.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.peldano.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes the no_track message. Non-empty text is blanked when the
				// service is stopped and the title does not currently show no_track, so a stopped
				// player shows no stale title.
				String nowPlayingText = intent.getStringExtra("com.peldano.atifaslam.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null)
					if (audioService.getState() == AudioService.PlayerState.Stopped)
						if (statusText != null)
							if (!statusText.equals(getString(R.string.no_track)))
								nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if ("com.peldano.atifaslam.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.peldano.atifaslam.broadcast.ERROR".equals(action))
			{
				// A broadcast without a message leaves the title as it is.
				String errorMessage = intent.getStringExtra("com.peldano.atifaslam.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}

	}// BroadcastReceiver

	/**
	 * Registered in onStart for SetRingtoneService results; both results are received and left
	 * without action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// No action is taken for these results
			String action = intent.getAction();
			if ("com.peldano.atifaslam.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.peldano.atifaslam.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}//BroadcastReceiver

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces this screen's
	 * list and keeps the user's shuffle and repeat modes. A missing saved copy triggers an
	 * expansion, and a failed expansion clears the refresh progress view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is replaced, so it compares the service with the old
				// list. The service gets the new list only if it had none or was playing this
				// screen's list.
				boolean syncToService = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist)));
				// Both modes are read before the list is swapped, because the getters can fall
				// back to the playlist's own modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager's current playlist holds the result; null means there is nothing to
				// apply.
				Playlist currentPlaylist = Audio361064_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;

					// Copy the current repeat/shuffle status to the loaded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchronizePlaylistWithService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saves the loaded list again so the copied shuffle and repeat modes are
					// stored with it.
					savePlaylist();

					if (syncToService)
					{
						audioService.setPlaylist(playlist);
						audioService.idleCount = 0;
					}

					updateSeekBar();

					// A screen reopened on a paused track shows the blinking time at once.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlayerState.Paused))
						startTimeBlink();
				}
			}
			else if ("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the list is rebuilt from resources; the result
				// comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED except the save: expandPlaylist already asked the
				// manager to save after expanding.
				boolean syncToService = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio361064_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;

					// Copy the current repeat/shuffle status to the expanded playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					synchronizePlaylistWithService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (syncToService)
					{
						audioService.setPlaylist(playlist);
						audioService.idleCount = 0;
					}
				}

				// Clears the refresh item's progress view and refreshRunning now that expansion is
				// over.
				startRefreshAnimation();
			}
			else if ("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the status
				String status = intent.getStringExtra("com.peldano.atifaslam.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; valueOf throws on any
					// other text.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						// A failed expansion also ends the progress view. Loading and saving
						// errors change nothing here.
						case ERROR_EXPANDING:
						{
							startRefreshAnimation();
							break;
						}
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}//BroadcastReceiver

	//========================================================================================================
	// Playlist refresh and utilities

	private void synchronizePlaylistWithService(Playlist currentPlaylist)
	{
		// Hands currentPlaylist to the service, first carrying over the playing track's position
		// when the service holds the same list with different contents. If the service holds a
		// different list, the method returns without handing anything over.
		if ((audioService != null) && (currentPlaylist != null))
		{
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null)
			{
				Playlist.checkState();
				if (!playingPlaylist.contentEquals(playlist))
				{
					// A list that is not the same one is left with the service.
					if (!playingPlaylist.matches(currentPlaylist))
						return;

					// Find the service's current audio item in the current playlist
					int track = playingPlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item is the one the service
					// reports as current. Otherwise the playing item is looked up in the new list,
					// first by uid and then by URI. Example: the service plays item X at index 3
					// and the new list has X at index 5, so the new list's index becomes 5.
					if ((track == -1) || !AudioItem.areSame(playingPlaylist.getItem(track),
							audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null)
						{
							track = currentPlaylist.indexOf(playingItem);
							// Falling back to the URI finds the same file even when the uid
							// differs.
							if (track == -1)
							{
								// If not found by uid, match by URI
								track = currentPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else track = -1;
					}

					// Set the track index to the index of the same audio item if still present
					if (currentPlaylist.isValidIndex(track))
						currentPlaylist.setCurrentIndex(track);
				}
				// The player state is copied onto the list so that savePlaybackState records it.
				currentPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(currentPlaylist);
			audioService.idleCount = 0;
		}
	}

	/**
	 * Seeds the playlist manager with a fresh expander, then asks the manager service to fill it
	 * from the four resource arrays and save it. The outcome arrives as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.peldano.atifaslam.Audio361064.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio361064_PlaylistManager.class);

		// Create a new playlist expander and set the expand mode to automatic
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id that onCreate gives the list built without the manager.
		expander.id = "Audio361064/playlist_827309_681005_361064";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// Assign the expanded playlist to the playlist manager
		Audio361064_PlaylistManager.setCurrentPlaylist(expander.build());

		// Add the resource ID extras before starting the service
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio361064_track_files);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio361064_track_titles);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio361064_track_descriptions);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio361064_track_types);
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", "Audio361064_playlist.json");
		// The manager is asked to save right after expanding, so the PLAYLIST_EXPANDED handler
		// does not save again.
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh item's progress view, or defers it through refreshRunning until the
		// menu exists.
		stopRefreshAnimation();
	}

	/**
	 * The manager saves whatever playlist it currently holds, so this screen's list is set there
	 * just before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.peldano.atifaslam.Audio361064.PlaylistManager.action.SAVE", null,
				this, Audio361064_PlaylistManager.class);

		// Add the extras before starting the service
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", "Audio361064_playlist.json");

		Audio361064_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMilliseconds is passed
	 * as the age limit for the saved copy; onCreate and onRestart pass DateUtils.DAY_IN_MILLIS,
	 * which is 86,400,000.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent = new Intent("com.peldano.atifaslam.Audio361064.PlaylistManager.action.LOAD", null,
				this, Audio361064_PlaylistManager.class);

		// Add the extras before starting the service
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", "Audio361064_playlist.json");
		intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Runs once the screen has both its playlist and the cache service, whichever comes last.
	 */
	private void startCacheSync()
	{
		if ((playlist != null) && (audioCacheService != null))
		{
			// A running sync is cancelled first, so only one task updates cache states at a time;
			// its loop checks isCancelled between items.
			if (cacheTask != null)
				cacheTask.cancel(true);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Shows the current list, restores the saved scroll position and carries out any pending
	 * autoplay request.
	 */
	private void refreshList() // Called, for example, in response to PlaylistManager broadcast
	{
		if (recyclerView == null)
			return;

		// Add track list to view
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once, with this screen as its context menu listener and its
			// click listener; later calls only swap in the new list.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio361064));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheSync();

		// listIndex is written by savePlaybackState into this screen's own preferences, which are
		// separate from the getPrefs file that holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Autoplay starts only if the service is stopped, or paused on another list; a service
		// already playing keeps going. Example: autoPlayTrack is 2 and the service is paused on
		// this list, so nothing starts but the request is still cleared.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(autoPlayTrack);
				}

				// Cleared whether or not it played, so a later refresh does not replay it.
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
			{
				return;
			}
			else
			{
				boolean isCurrentList = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrentList))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Makes position the current index. If the adapter has an item there and the service is known,
	 * the list is also handed to the service and a play intent is sent for that index; with no
	 * service yet, only the index moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.idleCount = 0;
			audioService.setAutoAdvance(false);

			// The play action and class come from the service itself, with the index as an extra.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar set the title from the
			// service.
			titleView = null;

			// Binding with the same intent means the connection callback refreshes the seek bar
			// once it connects.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}

	/**
	 * Holds the shuffle and repeat modes only.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.example.atifaslam.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference, with OFF as its default, comes first, so the playlist and service
	 * fallbacks apply only when no preferences object is returned. valueOf throws if the stored
	 * text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode() // Obtains status from most-to-least recently set
	{
		Playlist.RepeatMode value = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			value = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (value == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				value = Playlist.RepeatMode.OFF;
		}

		return value;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the stored key
	 * "PLAYLIST_MODE".
	 */
	private Playlist.ShuffleMode getShuffleMode() // Obtains status from most-to-least recently set
	{
		Playlist.ShuffleMode value = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			value = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (value == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				value = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return value;
	}

	/**
	 * Applies the mode to the service, the playlist and the indicator, then stores it. A non-empty
	 * message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageAfterSet)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the next getRepeatMode call already sees the new
				// value.
				editor.commit();
			}
		}

		if ((messageAfterSet != null) && (messageAfterSet.length() > 0))
			showToast(messageAfterSet);
	}

	/**
	 * Sets the mode on this list and on the service's list, reorders them when shuffling, updates
	 * the indicator and stores the choice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageAfterSet)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();

			if (playingPlaylist != null)
			{
				playingPlaylist.shuffleMode = mode;

				if (mode == Playlist.ShuffleMode.SHUFFLE)
				{
					// Shuffle if playing playlist doesn't equal current playlist
					boolean isCurrentList = ((playlist != null)
							&& playingPlaylist.matches(playlist));

					// The service's list is shuffled here only when it is not this screen's list,
					// so a matching list is not reordered a second time.
					if (!isCurrentList)
						playingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((messageAfterSet != null) && (messageAfterSet.length() > 0))
			showToast(messageAfterSet);
	}

	/**
	 * Sequential shows the dimmed color and shuffle shows the normal color. Any other mode falls
	 * back to the dimmed shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = selectedColor;
					break;
				}
				case SHUFFLE:
				{
					color = normalColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Off uses the plain icon with the dimmed color. One track uses the repeat-one icon and all
	 * tracks the plain icon, both in the normal color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = selectedColor;
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A single Toast is reused, so a new message replaces the text of the previous one.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	//========================================================================================================
	// Player controls

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only while this screen's list is playing. Exactly one of the two
		// buttons is visible at any time.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * statusText is recorded even when no title view exists, so it can still be saved and
	 * compared.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Does nothing when blinkTask is null.
	 */
	private void startTimeBlink()
	{
		if (blinkTask != null)
			blinkTask.start();
	}

	/**
	 * Stopping leaves the label visible, since a blink may have hidden it. The view must already
	 * have been looked up, through setCurrentTimeText.
	 */
	private void stopTimeBlink()
	{
		if ((blinkTask != null) && (currentTimeView != null))
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is enabled only while the service plays this screen's list; with a prepared
	 * track it gets the duration, position, labels and a drag listener. In every other case it
	 * stays disabled.
	 */
	private void updateSeekBar()
	{
		// Looked up again on every call, because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// titleView is null after playTrack or onStop, which makes this refresh take
					// the title from the service.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					int duration = audioService.getDuration();
					// A duration of -1 means none is known yet, shown as "0:00".
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");

					// Starts the once-a-second progress updates; they stop by themselves when the
					// service stops playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only moves made by the user are handled, so the progress updates do not
						// cause seeks.
						if (fromUser && (audioService != null))
						{
							// A seek is sent only for this screen's list; otherwise the label just
							// follows the drag.
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				// The buttons match the service even when this method is called outside a
				// broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// A player on another list, or no player, leaves the bar unusable.
			seekBar.setEnabled(false);
		}
	}

	//========================================================================================================
	// Help/info dialog fields etc.

	/* Dialog IDs */
	static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Set when the info dialog is created, so onPrepareDialog and onSaveInstanceState can reach
	 * its title, sections and scroll view.
	 */
	View trackInfoView;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The progress dialog
	 * is removed after every fetch, so it is created anew each time.
	 */
	@Override
	protected android.app.Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Both closing paths clear the flag, so a state save does not bring the
						// dialog back.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				dialog = new ProgressDialog(this);
				ProgressDialog pd = ((ProgressDialog)dialog);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only matters while a fetch runs. Clearing pendingItem keeps a
						// later state save from restarting it.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	// Called each time a dialog is opened
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Preparing the progress dialog is what starts the fetch, so a dialog restored after
			// recreation restarts the fetch from the saved pendingItem.
			case DIALOG_GETTING_TRACK_INFO:
			{
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						// A live stream whose URI equals lastBadUrl is not fetched again. Its
						// info is shown at once with no listener statistics.
						if (isNotLastBadUrl(pendingItem.uri))
						{
							// Parse stream metadata asynchronously
							final AudioItem audioItem = pendingItem;
							// The task's callback reports back to this screen with the item, and
							// pendingTask lets a cancel of the progress dialog stop it.
							StreamMetadataTask task = new StreamMetadataTask(new TrackMetadataCallback(this, audioItem));
							pendingTask = task;
							task.execute(audioItem.uri);
						}
						else
						{
							showTrackInfo(pendingItem, ListenerStats.empty());
						}
					}
					else // Not an Internet stream
					{
						// Files are read for their own tags. Assets are opened through a file
						// descriptor, and any other URI is fetched over HTTP.
						final AudioItem audioItem = pendingItem;
						final TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);

						// Fetch metadata from the asset or HTTP and parse asynchronously
						if (audioItem.isAsset())
						{
							AssetMetadataTask task = (new AssetMetadataTask(callback));
							pendingTask = task;

							try
							{
								String fromUri = audioItem.uri;

								// Add directory prefix
								String folder = playlist.folder;
								// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". An
								// empty or null folder leaves the uri as is.
								if ((folder != null) && !"".equals(folder))
									fromUri = folder + '/' + fromUri;

								// openFd throws IOException for a missing asset. The info is then
								// shown without tags through ShowTrackInfoTask.
								task.execute(getAssets().openFd(fromUri));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;

								if (handler != null)
									handler.post(new ShowTrackInfoTask(this, audioItem));
							}
						}
						else
						{
							HttpMetadataTask task = (new HttpMetadataTask(callback));
							pendingTask = task;
							task.execute(audioItem.uri);
						}
					}
				}
				else
				{
					// A progress dialog shown without an item posts the error task.
					if (handler != null)
						handler.post(new TrackInfoErrorTask(this));
				}
				break;
			}
			case DIALOG_TRACK_INFO:
			{
				// Filled only while showingTrackInfo is set. Each section's heading, line and text
				// are hidden together when its text is null or empty.
				if (showingTrackInfo && (trackInfoView != null))
                {
					// Set title text
					{
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
							titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
							artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading),
							albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading),
							yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
							shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
							descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							if (scrollView != null)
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
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
			}
			break;
			}
			default:
			{
				break;
			}
		}
	}

	//========================================================================================================
	// Create, etc.

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Order matters: controls are inflated and wired first, saved state is restored next, the
		// playlist source is chosen after that, and the theme colors come last.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio361064_activity_title);

		// The music controls are inflated from a stub; with NO_ID the inflated root keeps the id
		// from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The prev, next and indicator buttons all send their clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator_shuffle != null)
			indicator_shuffle.setOnClickListener(this);
		ImageButton indicator_repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null)
			indicator_repeat.setOnClickListener(this);

		// The layout must contain R.id.recycler; there is no null check here.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set colors for now
		if (appNameId == -1)
			appNameId = ColorHelper.getAppNameId(this);

		boolean restore;

		// restore is true when the info dialog was open or a fetch was pending. It makes the
		// playlist load pass 0 instead of one day.
		if (savedInstanceState != null)
		{
			// The track info state is restored when the dialog was showing or a fetch was pending.
			// The key names must match onSaveInstanceState, including "LastBad7Html".
			restore = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restore;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restore = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown at once, before any player broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else restore = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// Get track index if specified in the intent
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// Only autoPlayTrack is kept from the intent; the notification flag is read without
			// being stored.
			intent.getBooleanExtra("fromNotification", false);
		}

		// Only autoPlayTrack can request autoplay on a new start.
		autoPlayPending = false;

		// While the manager is busy no new load is started; the running load or expansion answers
		// through the receiver.
		if (Audio361064_PlaylistManager.isLoading(this))
		{
			// Saved state already holds both flags, so they are computed only on a fresh start.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio361064_track_types, R.array.Audio361064_track_files);
			}

			// An expansion in progress shows the progress view, or defers it until the menu is
			// built.
			if (Audio361064_PlaylistManager.isExpanding(this))
			{
				stopRefreshAnimation();
			}
		}
		else
		{
			// Lists that need expanding come from the manager's saved copy. Others are built here
			// from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio361064_track_types, R.array.Audio361064_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Load the saved playlist; accept a copy up to one day old unless restoring track info
				loadPlaylist((!showingTrackInfo && !restore) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Create a playlist expander with the resources and a unique playlist id
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio361064/playlist_827309_681005_361064";
				// fromResources returns the builder that the remaining settings and build() use.
				Playlist.PlaylistExpander builder = expander.fromResources(this,
						R.array.Audio361064_track_files, R.array.Audio361064_track_titles,
						R.array.Audio361064_track_descriptions, R.array.Audio361064_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// Add track list to view
				refreshList();
			}
		}

		// Set the volume controls to music while this activity is displayed
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the device's current rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored in lastRotation for later comparison.
		if (display != null)
			lastRotation = display.getRotation();

		// Theme colors apply until onToolbarSwatchReady delivers swatch colors.
		applyThemeColors(-1);
	}

	int lastRotation = -1;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper, with the "material" key.
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// A background of -1 keeps the controls' existing background. The foreground goes to
		// applyThemeColors, where -1 means the theme color.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	//========================================================================================================
	// Misc. code

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// Called after onCreateOptionsMenu invoked
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle and Repeat submenus
		MenuItem m = menu.findItem(R.id.shuffle_mode);
		if (m != null)
		{
			SubMenu s = m.getSubMenu();
			if (s != null)
			{
				// The submenu item that matches the stored mode is checked each time the menu is
				// shown.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int idRes = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = s.findItem(idRes); // Select the current mode
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		m = menu.findItem(R.id.repeat_mode);
		if (m != null)
		{
			SubMenu s = m.getSubMenu();
			if (s != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int idRes;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						idRes = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						idRes = R.id.repeat_mode_all;
						break;
					}
					case OFF:
					default:
					{
						idRes = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem modeItem = s.findItem(idRes); // Select the current mode
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	//========================================================================================================
	// OnClickListener interface methods

	@Override
	public void onTrackSelected(int position)
	{
		// A negative position, such as -1, is ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					// Play hands the service this list and starts at its current index, or at 0
					// when there is no list. Nothing happens until the service is bound.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.idleCount = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio361064.this, audioService.getClass());
						intent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}

					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio361064.this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio361064.this, audioService.getClass());
						startService(intent);
					}

					break;
				}
				case R.id.prev:
				{
					// When this screen's list is playing, the service moves the track. Otherwise
					// only the list's index moves and the rows are redrawn, so the next play
					// starts there.
					if (isPlayingCurrentPlaylist())
					{
						Intent i = new Intent(audioService.getPreviousAction(), null,
                            Audio361064.this, audioService.getClass());
						startService(i);
					}
					else
					{
						if (playlist != null)
						{
							// Change position only
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
					}

					break;
				}
				case R.id.next:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent i = new Intent(audioService.getNextAction(), null,
                            Audio361064.this, audioService.getClass());
						startService(i);
					}
					else
					{
						// Change position only
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
					}

					break;
				}
				case R.id.indicator_shuffle: // Toggles sequential/shuffle
				{
					// Toggles between sequential and shuffle and confirms the new mode with a
					// toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
										getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
										getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat: // Toggles OFF, ONE_TRACK, ALL_TRACKS
				{
					// Each click moves to the next mode: OFF, then ONE_TRACK, then ALL_TRACKS,
					// then OFF again.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
										getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}
				default: break;
			}
		}
	}

	//========================================================================================================
	// Activity lifecycle

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Return from the system write-settings screen. With permission granted, the save
			// stored by requestWriteSettingsPermission resumes; otherwise it is dropped.
			case WRITE_SETTINGS_ACTIVITY_CODE:
			{
				// Resume saving ringtone if permission granted
				if (canWriteSettings())
				{
					if ((pendingPermissionType != -1)
                        && (pendingPermissionTrack != -1))
					{
						startSaveWithPermission(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else
				{
					// Cancel if permission denied
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}

				break;
			}
			default: break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to LocalService
		if (!serviceBound && !serviceBindRequested)
		{
			// Set before bindService so that playTrack does not bind a second time while this bind
			// is pending.
			serviceBindRequested = true;

			Intent intent = new Intent("com.peldano.atifaslam.audio.action.START", null,
                Audio361064.this, AudioService.class);

			// Used to determine which player connection to retrieve
			intent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// bindService returns false when the service cannot be bound; the flag then stays false,
		// so onStop does not unbind.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
				BIND_AUTO_CREATE);

		// Each receiver is created and registered only when it is null. onStop unregisters each
		// one and sets it back to null, so every start registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.peldano.atifaslam.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.peldano.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.peldano.atifaslam.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.peldano.atifaslam.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.peldano.atifaslam.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.peldano.atifaslam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.peldano.atifaslam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.peldano.atifaslam.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.peldano.atifaslam.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.peldano.atifaslam.Audio361064.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The seek bar shows the service's state as soon as it is known.
		updateSeekBar();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed lists are refreshed on return. An EXPANDED status expands again. A
		// SAVED status reloads the saved copy, accepting one up to a day old.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio361064_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// No second save is queued while the manager is still saving.
			if (!Audio361064_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		// The sync task refers to this screen, so it is cancelled whenever the screen stops.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from LocalService
		if (serviceBound || serviceBindRequested)
		{
			// Unbinds even when only a bind request is pending, then clears both flags so the next
			// onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so both views are looked up again after the screen returns.
		titleView = null;
		seekBar = null;

		// Clears any refresh progress view, because the list is saved or its work is left to the
		// manager.
		startRefreshAnimation();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch is saved so that onCreate restores it and the progress dialog restarts
		// it.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog, so reopening returns to the same place.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
        // List position, player state and current track are saved each time the screen loses
        // focus.
        super.onPause();

        // Save the list position, play status and track
		savePlaybackState();

		configChanging = false;
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Remember that a configuration change is in progress
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy()
	{
		// A running fetch is cancelled so it cannot report to a destroyed screen.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the first completely visible row (0 when none is) plus the list's player state and
	 * current index into this screen's preferences; refreshList reads listIndex back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Remember the item index
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1)
				itemIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Null when the menu has no refresh item, either because needRefreshAction is false or because
	 * the menu has not been built yet.
	 */
	private MenuItem refreshItem;

	/**
	 * Clears the progress view and the deferred flag.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshRunning = false;
	}

	/**
	 * Shows the refresh_progress layout in the refresh item. Without the item, refreshRunning is
	 * set, so onCreateOptionsMenu applies the progress view when it runs.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshRunning = false;
		}
		else
		{
			// Apply once the menu item is available
			refreshRunning = true;
		}
	}

	/**
	 * True only when the service exists and its playlist matches this screen's list; a true result
	 * therefore also guarantees audioService is not null.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null)
				&& (playlist != null)
				&& playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio361064_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	//========================================================================================================
	// Ringtone features

	// Switches to settings app to enable permission if needed
	private void requestWriteSettingsPermission(int type, int position)
	{
		// Kept while the user is in the settings screen, so that onActivityResult can resume the
		// save.
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							// Cancel
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:" + getPackageName());
							intent.setData(uri);
							// The settings screen's result returns with
							// WRITE_SETTINGS_ACTIVITY_CODE and is handled in onActivityResult.
							startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_CODE);
							break;
						}
						default:
						{
							// Cancel
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * Only the alarm, notification and ringtone types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String value;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				value = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				value = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				value = getString(R.string.ringtone);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return value;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no special permission is needed, so the answer is always true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true;
	}

	/**
	 * Sends the track to SetRingtoneService only when external storage is mounted, the index is
	 * valid, the track is not a live stream, and, for the ringtone type, the device can make
	 * calls. Each failure shows its own toast. The result comes back to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		// Send to ringtone service
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = (!playlist.isValidIndex(position)) ?
                    null : playlist.getItem(position);

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(Audio361064.this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean hasTelephony = hasTelephony();
						if (!hasTelephony
                            && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(Audio361064.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent in = new Intent(Audio361064.this, SetRingtoneService.class);
							in.putExtra("com.peldano.atifaslam.SetRingtoneService.AUDIO_ITEM", audioItem);
							in.putExtra("com.peldano.atifaslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							in.putExtra("com.peldano.atifaslam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(in);
						}
					}
				}
				else
				{
					Toast.makeText(Audio361064.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio361064.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	//========================================================================================================
	// Context menu

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int selectedPosition)
	{
		// The group id encodes the action and the item id the track index; onContextItemSelected
		// decodes both, so the numbers must stay in step.
		if ((playlist != null) && playlist.isValidIndex(selectedPosition))
		{
			AudioItem audioItem = playlist.getItem(selectedPosition);
			if (audioItem != null)
			{
				// Set title
				menu.setHeaderTitle(audioItem.title);

				// Show info
				menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Send to ringtones
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, selectedPosition, 0, R.string.audio_context_menu_ringtone);
			// The ringtone entry also requires telephony; notification and alarm sounds do not.
			if (notificationMenuEnabled)
				menu.add(2, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);

			if (shareMenuEnabled)
				menu.add(4, selectedPosition, 0, R.string.audio_context_menu_share);

			// CacheMenu adds the cache entries for this track based on the playlist and both
			// services.
			CacheMenu.addTrackEntries(menu, selectedPosition, playlist, audioCacheService, audioService);
		}
	}

	/**
	 * Request code for the write-settings screen; it differs from the permission request codes 1
	 * to 3.
	 */
	static final int WRITE_SETTINGS_ACTIVITY_CODE = 50;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID holds the track index and the group ID the action
		AudioItem audioItem;
		int trackIndex = item.getItemId();

		// An item id of -1 carries no track, so the item goes to the superclass.
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Ringtone
				{
					if (ringtoneMenuEnabled)
					{
						// Groups 1 to 3 first need write-settings access; if it is missing, the
						// user is sent to the settings screen before the storage permission check.
						if (canWriteSettings())
						{
							startSaveWithPermission(1, trackIndex);
						}
						else requestWriteSettingsPermission(1, trackIndex);
					}
					break;
				}
				case 2: // Notification sound
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							startSaveWithPermission(2, trackIndex);
						}
						else requestWriteSettingsPermission(2, trackIndex);
					}
					break;
				}
				case 3: // Alarm sound
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							startSaveWithPermission(3, trackIndex);
						}
						else requestWriteSettingsPermission(3, trackIndex);
					}
					break;
				}
				case 4: // Share
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								// Share now playing text
								String nowPlaying = buildNowPlayingText(audioItem);
								// An item with no title or URI gives empty text, which is replaced
								// by the app name message.
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to,
										ColorHelper.getAppName(this, appNameId));
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				}

				// Groups 14 and 15 both play the selected track.
				case 14: // Stream
				case 15: // Play
				{
					// Play selected
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: // Pause the current track
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							// Pause and stop apply only when the service plays this list and the
							// chosen track is the current one.
							if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex))
							{
								audioService.idleCount = 0;
								audioService.setAutoAdvance(false);
								Intent intent = new Intent(audioService.getPauseAction(), null,
									Audio361064.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				case 17: // Stop the current track
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex))
							{
								audioService.idleCount = 0;
								audioService.setAutoAdvance(false);
								Intent intent = new Intent(audioService.getStopAction(), null,
									Audio361064.this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				}
				// A current track on the playing list is sought to 0 and its cached progress
				// cleared. Any other track only has its cached progress cleared. Both branches
				// need a service connection, and the rows are redrawn only after a reset.
				case 18: // Reset -- set to position 0 but don't stop
				{
					boolean reset = false;

					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex))
							{
								audioService.idleCount = 0;
								audioService.setAutoAdvance(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
									audioCacheService.setProgress(
										playlist.getUri(trackIndex), 0);
								reset = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(
									playlist.getUri(trackIndex), 0);
								reset = true;
							}

							if (reset)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: // Delete from local storage
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							// Without a bound cache service, the delete is sent as a service
							// intent instead.
							if (audioCacheService != null)
								audioCacheService.deleteCached(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.peldano.atifaslam.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// Downloads the track and hands the cache service a pending play intent to fire
				// when the download finishes. That intent carries the playlist id, the manager
				// prefix and a pending intent that reloads the saved playlist, so the player can
				// rebuild the list even if this screen is gone.
				case 11: // Download and play when cached
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null)
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
						{
							// Each pending intent gets its own request code, because pending
							// intents that differ only in extras are otherwise treated as the same
							// one.
							int requestCode = RequestCodes.next();
							Playlist autoPlayPlaylist = playlist;
							String defaultTitle = audioItem.title;
							Intent playIntent = new Intent("com.peldano.atifaslam.audio.action.PLAY", null,
                                Audio361064.this, AudioService.class);
							playIntent.putExtra("com.peldano.atifaslam.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.peldano.atifaslam.extra.PLAYER_TYPE", 0);
							if (autoPlayPlaylist != null)
								playIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_ID", autoPlayPlaylist.id);
							playIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_MANAGER_PREFIX",
									    Audio361064_PlaylistManager.getPrefix());
							if ((defaultTitle != null) && !defaultTitle.isEmpty())
								playIntent.putExtra("com.peldano.atifaslam.extra.TITLE", defaultTitle);

							// Intent to reload the playlist
							{
								Intent loadIntent = Audio361064_PlaylistManager.createLoadIntent(
										this, "Audio361064_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(
										this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("com.peldano.atifaslam.extra.PLAYLIST_LOAD_INTENT",
										    loadPendingIntent);
							}

							// Start downloading the file asynchronously using the cache service
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							// A null pending intent means the play request could not be created,
							// so an error toast is shown and no download is started.
							if (playPendingIntent != null)
							{
								if (audioCacheService != null)
								{
									// The cache service is called with the URI, false, true and
									// the play intent; the intent path below passes AUTOPLAY true
									// and the same play intent.
									audioCacheService.download(audioItem.uri,
										false,
										true,
										playPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.peldano.atifaslam.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.peldano.atifaslam.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: // Download
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Downloads without autoplay, either directly or through a service
							// intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.peldano.atifaslam.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.peldano.atifaslam.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY",
										false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13: // Cancel
				{
					// Cancelling needs a bound cache service; without one nothing happens.
					if ((playlist != null) && (audioCacheService != null))
					{
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 6: // Show metadata
				{
					if (playlist != null)
					{
						AudioItem infoItem = playlist.getItem(trackIndex);
						if (infoItem != null)
						{
							infoItem.type.isLiveStream();
							// Showing the progress dialog runs onPrepareDialog, which starts the
							// fetch for pendingItem.
							pendingItem = infoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}

			// Every handled group, including ones whose checks fail, reports the item as consumed.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Needs the storage permission. If it is already granted, the save runs now and the pending
	 * values are cleared. Otherwise an explanation dialog may come first, then the request, with
	 * the type as request code. onRequestPermissionsResult finishes the save using the stored
	 * track.
	 */
	private void startSaveWithPermission(int type, int position)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = position;

		// Proceed with setting ringtone if permission already granted
		if (ContextCompat.checkSelfPermission(this,
			"android.permission.WRITE_EXTERNAL_STORAGE")
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									// Cancel
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses pendingPermissionType as the request code, the same
									// value as type, so the result switch matches groups 1 to 3.
									ActivityCompat.requestPermissions(Audio361064.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingPermissionType);
									break;
								}
								default:
								{
									// Cancel
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio361064.this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					type);
			}
		}
		else
		{
			// Request codes: 1 ringtone, 2 notification sound, 3 alarm sound
			switch (type)
			{
				case 1:
				{
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
				// Both buttons share one listener, which tells them apart by the which argument.
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 are the save types from startSaveWithPermission. Any result, granted or
	 * not, clears the pending values afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // Ringtone
			{
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: // Notification sound
			{
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: // Alarm sound
			{
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@SuppressWarnings("deprecation")
	private boolean hasTelephony()
	{
		// Without a telephony manager, allow setting any ringtone
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));

        return ((telephonyManager == null)
		|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	//========================================================================================================
	// OptionsMenu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is either pinned or removed. The refresh item is kept only for
		// manager-backed lists, and a deferred progress view is applied once it exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			// Set up share menu action
			MenuItem m = menu.findItem(R.id.share);
			if (m != null)
			{
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (m != null)
				{
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					m.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Applies a progress view that was requested before the menu existed.
			if (refreshRunning)
				stopRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding, so refreshList can scroll back to
				// it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share:
			{
				// Built from the service while it holds a track, otherwise from this list's
				// current item; the app name message is the last fallback. A web-based track URI
				// is appended after a space.
				String shareText = "";
				// The share text is built from the service while a track is prepared, otherwise
				// from this playlist's current item. With neither, the app name fills
				// the "listening to" message.
				if ((audioService != null) && audioService.hasTrack())
				{
					// Share now playing text
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					// Append the current track URI if it's web-based
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.shouldShareUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += audioItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						shareText = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to, ColorHelper.getAppName(this, appNameId));

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			}
			// The repeat items need a playlist; without one the selection is passed to the
			// superclass.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled is set to false after the mode is applied, so the superclass also
				// receives this item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio361064.this, audioService.getClass()));
				break;
			}
			default: handled = false; break;
		}

		// Anything not handled here is offered to the superclass, and its answer is returned.
		if (!handled)
		{
			handled = super.onOptionsItemSelected(item);
			if (handled)
				return true;
		}

		return handled;
	}

	//========================================================================================================
	// Time blinking while paused

	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The BlinkTimer wraps this runnable, and each run toggles the label.
			if (currentTimeView != null)
			{
				// The label toggles on every tick. timeBlinkVisible starts false, so the first
				// tick hides it.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE :
						View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	/**
	 * Reset only by being toggled, so after an odd number of ticks the next blink starts from
	 * visible.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Builds the share text for an item: the title with any album, artist and year in parentheses,
	 * then the URI when it should be shared. Example: title "Song", album "LP", no artist, year
	 * "1999" gives "Song (LP, 1999)". With no title, the URI alone is used. The result is wrapped
	 * in the listening_to string, or is "" when there is nothing to show.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null)
		{
			// Set now_playing text to the current track
			if ((audioItem.title != null)
				&& (audioItem.title.length() > 0))
			{
				String title = audioItem.title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean noAlbum = ((album == null) || (album.length() == 0));
				boolean noArtist = ((artist == null) || (artist.length() == 0));
				boolean noYear = ((year == null) || (year.length() == 0));

				if (!noAlbum || !noArtist || !noYear)
				{
					title += " (";
					if (!noAlbum)
					{
						title += album;
						if (!noArtist)
							title += ", " + artist;
						if (!noYear)
							title += ", " + year;
					}
					else if (!noArtist)
					{
						title += artist;
						if (!noYear)
							title += ", " + year;
					}
					else if (!noYear)
					{
						title += year;
					}
					title += ')';
				}

				// Include the track URI if it's web-based
				if (audioItem.shouldShareUri())
				{
					if (title.length() > 0)
						title += ' ';
					title += audioItem.uri;
				}

				nowPlaying = title;
			}
			else
			{
				if ((audioItem.uri != null)
					&& (audioItem.uri.length() > 0))
				{
					nowPlaying = audioItem.uri;
				}
			}
		}

		return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * False when the cache service is missing or the path is null or empty; otherwise checks the
	 * file at the service's local path for that entry.
	 */
	private boolean isCacheFilePresent(String path)
	{
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getLocalPath(path)).exists();
	}

	// Synchronizes the cache states of the playlist items with the cache and player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set before execute; the task reads the playlist and both services through it.
		 */
		Audio361064 activity;

		/**
		 * Runs off the main thread and walks the list once. With a player it fixes persisted
		 * flags, restarts queued downloads, marks stale playing entries as stopped and marks the
		 * current item's live state. Without a player only the persisted flags are fixed. It
		 * returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				boolean storageAvailable = DownloadPolicy.canStoreDownloads();
				boolean networkAvailable = DownloadPolicy.canResumeDownloads();
				if (activity.audioService != null)
				{
					// When the service plays another list, the compare item is AudioItem.empty()
					// instead of the service's item.
					boolean isCurrentList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks isCancelled on each item, so a cancel from startCacheSync or
					// onStop stops it quickly.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A persisted entry whose file is gone, or whose storage is
								// unavailable, loses its persisted flag.
								if (cacheItem.persisted)
								{
									if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.path)))
									{
										activity.audioCacheService.setPersisted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry becomes persisted when its file exists
									// and is reset to NONE otherwise.
									if (storageAvailable && activity.isCacheFilePresent(cacheItem.path))
										activity.audioCacheService.setPersisted(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart only with network available, and never
								// for live streams or items that cannot be downloaded.
								if (networkAvailable && (state == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.audioCacheService.startDownload(audioItem.uri);
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
										&& (!isCurrentList || !isCurrentItem))
								{
									// An entry still marked playing or streaming that is not the
									// service's current item on this list is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's live state is written last, so it wins over the
							// corrections above.
							if (isCurrentList && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.persisted)
								{
									// Entries that need no change are skipped, so changed is set
									// only when a flag or status actually moves.
									if (storageAvailable && activity.isCacheFilePresent(cacheItem.path))
										continue;
									activity.audioCacheService.setPersisted(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.isCacheFilePresent(cacheItem.path))
										activity.audioCacheService.setPersisted(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result reaches onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The rows are redrawn only for a completed, uncancelled run that changed something.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
