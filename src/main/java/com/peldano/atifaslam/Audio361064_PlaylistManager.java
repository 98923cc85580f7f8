/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus to
 * private SharedPreferences, so the static queries can read the state from any context without a
 * service instance. The last playlist that was loaded or expanded is kept in a static field.
 * EXPAND and SAVE read that field, so a LOAD or a setCurrentPlaylist call must come before them.
 * CANCEL is handled at once on the main thread, which sets flags that the worker checks between
 * steps.
 */
package com.peldano.atifaslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Audio361064_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with this prefix, and getPrefix exposes it so that
	 * receivers can build matching filters.
	 */
	private static final String PREFIX = "com.peldano.atifaslam.Audio361064.PlaylistManager.";
	/**
	 * Names the preferences file, which holds only the STATUS key.
	 */
	private static final String PREFS_NAME = "com.example.audioplayer.Audio361064.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.peldano.atifaslam.PlaylistManager.extra.";
	private static final String STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";  // for broadcasts only
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static so the playlist outlives each service instance, because an IntentService stops once
	 * its queue is empty. A successful LOAD or EXPAND replaces it.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Mirrors the persisted value. broadcastError and the NOT_LOADED broadcast send its name as
	 * EXTRA_STATUS.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, on the main thread, and the worker reads it; volatile makes
	 * the write visible across threads.
	 */
	volatile private boolean cancelled;
	/**
	 * Each operation replaces the loader or expander, so a cancel reaches only the most recent
	 * one.
	 */
	volatile private Playlist.PlaylistLoader loader;
	volatile private Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;  // use local broadcasts for internal messages within an app

	public Audio361064_PlaylistManager() {
		super("Audio361064_PlaylistManager");
	}

	/**
	 * Reads the persisted value rather than the instance field and returns UNKNOWN when no key
	 * exists yet; valueOf throws IllegalArgumentException for a stored name that is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// get my Shared Preferences
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				st = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return st;
	}

	/**
	 * commit writes synchronously, so a readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		// get my Shared Preferences
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences!=null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)  {
				editor.putString(STATUS, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING ||
				st == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING ||
				st == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on a stale file, a missing file, a failure or a cancel, and the status it
	 * leaves tells these apart. With maxAge of one day and a file saved 25 hours ago, age is
	 * 90000000 ms, which exceeds 86400000, so the result is STALE. A maxAge of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Taken before the read, so age is measured from the start of the request.
		long now = System.currentTimeMillis();
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				loader.read(this, filename);
				// If loading is cancelled, this returns null and leaves the status unchanged. A
				// failure without an exception ends in ERROR_LOADING.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!loader.isCancelled()) {
					long age = (now - loader.timestamp);  // how many msecs ago was it saved?
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						// file too old: indicate that it needs to be actively regenerated
						setStatus(PlaylistStatus.STALE);
					}
					else  {
						// file loaded and parsed
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast and
	 * no write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set here as well because the EXPAND path calls this directly.
		setStatus(PlaylistStatus.SAVING);

		// The loader field now wraps the playlist for writing, so cancel and onDestroy act on the
		// writer. onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);

		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);

	}

	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast ERROR
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	static public String getPrefix() { return PREFIX; }

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio361064_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no maximum age
		return intent;
	}

	/**
	 * The broadcast manager must exist before onHandleIntent runs; onCreate always runs first.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// initialisation
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// shut down gracefully
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isReading() || loader.isWriting()))  {
			// cancelling loading or parsing
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Stops an expansion that is running or pending when the service goes away.
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			// cancelling expanding
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Queued intents run here one after another in arrival order, so a LOAD always finishes before
	 * a later EXPAND or SAVE starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// this gets invoked on its own thread
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is
				// absent. createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// LOADING is already stored, then replaced by ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel takes precedence even over a successful load, and in that case
				// currentPlaylist is not updated. An expander left over from an earlier EXPAND in
				// this instance also counts.
				if (cancelled ||
						((loader!=null) && loader.isCancelled()) ||
						((expander!=null) && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// EXTRA_STATUS tells receivers whether the file was STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					// broadcast PLAYLIST_NOT_LOADED
					Intent localBroadcast = new Intent();
					localBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					localBroadcast.putExtra(EXTRA_STATUS, status.name());
					localBroadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localBroadcast);
				}
				else {
					if (playlist != null) {
						// broadcast PLAYLIST_LOADED
						Intent localBroadcast = new Intent();
						localBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so receivers can call getCurrentPlaylist.
						currentPlaylist = playlist;
						localBroadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so later changes to the static field do not affect this expansion.
				final Playlist parentPlaylist = currentPlaylist;
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);  // no playlist to expand
					broadcastError(null, null);
					return;
				}
				final String parentPlaylistId = parentPlaylist.id;
				// A missing extra gives 0, and getStringArray throws Resources.NotFoundException
				// for an id that does not exist.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save. A null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;
				// Checked before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylist.id);
					return;
				}
				else if (parentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] tracktypes = resources.getStringArray(trackTypesResId);
							// supply these from the parent
							expander.metadata = parentPlaylist.metadata;
							expander.options = parentPlaylist.options;
							expander.source = parentPlaylist.source;
							expander.extras = parentPlaylist.extras;
							expander.ownerClassName = parentPlaylist.ownerClassName;

							playlist = expander.expand(files, titles, descriptions, tracktypes).build();
						}
					}
				}

				// A cancel that arrived during expand is reported as CANCELLED_EXPANDING, not as a
				// result.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylistId);
					return;
				}

				// handle result
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified before currentPlaylist is replaced and before the
					// broadcast.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						// broadcast PLAYLIST_EXPANDED
						Intent localBroadcast = new Intent();
						localBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						localBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localBroadcast);
					}

					// The status goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
					// and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is current, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	/**
	 * Runs before the intent is queued, so CANCEL acts at once instead of waiting behind the
	 * running work. The super call still queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// this gets invoked on the main thread
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// cancel
				cancelled = true;
				if (loader != null) {
					// cancelling loading or parsing
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// cancelling expanding
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
