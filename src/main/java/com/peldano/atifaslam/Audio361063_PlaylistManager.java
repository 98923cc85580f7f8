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

public class Audio361063_PlaylistManager extends IntentService {

	/**
	 * PACKAGE_NAME is the prefix of every action, broadcast, extra and preferences name below, so
	 * senders and receivers must agree on it.
	 */
	public static final String PACKAGE_NAME = "com.peldano.atifaslam";

	/**
	 * The part shared by the names of the actions, broadcasts and extras of this service
	 */
	static public final String NAME_INFIX = ".PlaylistManager.";

	/**
	 * The name of the preferences file holding the status
	 */
	private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Audio361063.PlaylistManager";

	/**
	 * The prefix of the action and broadcast names of this service
	 */
	static public String getActionPrefix() {
		// Yields the same prefix that every ACTION_ and BROADCAST_ constant is built from.
		return PACKAGE_NAME + ".Audio361063" + NAME_INFIX;
	}

	public static final String ACTION_LOAD = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "action.LOAD";

	/**
	 * The action name for an intent to cancel the current task
	 */
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "action.CANCEL";

	/**
	 * The action name for an intent to expand the current playlist
	 */
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "action.EXPAND";

	/**
	 * The action name for an intent to save the current playlist
	 */
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "action.SAVE";

	/**
	 * The broadcast name for an intent saying the Playlist was loaded
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * The broadcast name for an intent saying the Playlist was not loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The name of the extra holding the playlist file name
	 */
	public static final String EXTRA_FILENAME = PACKAGE_NAME + NAME_INFIX + "extra.FILENAME";

	/**
	 * The name of the extra holding the playlist ID
	 */
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + NAME_INFIX + "extra.PLAYLIST_ID";

	/**
	 * Holds a PlaylistStatus name, e.g. "STALE" or "NOT_FOUND".
	 */
	public static final String EXTRA_STATUS = PACKAGE_NAME + NAME_INFIX + "extra.STATUS";

	/**
	 * The broadcast name for an intent saying the Playlist was expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * The broadcast name for an intent saying the Playlist was saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * The broadcast name for an intent reporting an error
	 */
	public static final String BROADCAST_ERROR = PACKAGE_NAME + ".Audio361063" + NAME_INFIX
			+ "broadcast.ERROR";
	/**
	 * Whether a cancel request has arrived
	 */
	private volatile boolean cancelled;
	/**
	 * The playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The status of the playlist
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The local broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist;

	public Audio361063_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio361063_PlaylistManager");
	}

	/**
	 * Creates an {@link android.content.Intent} object to ask the {@link Audio361063_PlaylistManager} service to load a playlist from file
	 *
	 * @param playlistFilename  the name of the file in which the playlist is stored
	 * @param context           the context used to create the Intent
	 * @return                  the load intent
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD,
									null,
									context,
									Audio361063_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 accepts a stored playlist of any age and replaces the one-day default
		// read in onHandleIntent.
		intent.putExtra(PACKAGE_NAME + NAME_INFIX + "extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Attempts to load a playlist from a file
	 *
	 * @param playlistFilename  the name of the file in which the playlist is stored
	 * @param maxAgeMillis      the greatest accepted age of the stored playlist, or 0 for any age
	 * @return                  the loaded playlist, or null if one is not loaded
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) return playlist;
		try {
			// The time is taken before reading, so time spent reading the file does not add to the
			// age.
			long now = System.currentTimeMillis();
			loader.read(this, playlistFilename);
			// On cancel it returns null without changing the status, so the caller's LOADING
			// status stays. A failure ends in ERROR_LOADING.
			if (loader.isCancelled())
				return playlist;
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with a limit of 86400000 ms, a file stamped 25 hours ago gives an age of
			// 90000000 and is STALE. A stamp in the future gives a negative age and is also STALE.
			long age = now - loader.timestamp;
			// The age is checked only when a positive limit is given.
			if (maxAgeMillis > 0l) {
				if (age < 0 || age > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the caller broadcasts the load and sets currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			// With no status stored yet, UNKNOWN is returned.
			if (settings.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a name that is not a constant, so
				// renaming a PlaylistStatus constant breaks reading a status stored earlier.
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Static, so it outlives any one service instance. It is null until a load or expand succeeds
	 * or it is set here.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result
	 *
	 * @param playlist  the playlist to save
	 * @param filename  the name of the file to save it in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Saving before any playlist exists, or with no filename, ends in ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Records the status and stores it in the preferences
	 *
	 * @param status  the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes before returning, so the static status getters see the new value
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error carrying the current status
	 *
	 * @param filename    the playlist file name, or null
	 * @param playlistId  the playlist ID, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get a local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left to finish. An expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAgeMillis = intent.getLongExtra(PACKAGE_NAME + NAME_INFIX + "extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
			// Once set, cancelled stays true for the rest of this instance, and a cancel wins even
			// over a playlist that has loaded.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			} else if (playlist != null) {
				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(playlistLoadedIntent);
				}
			} else {
				Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// This local hides the static field of the same name, so the static field is written
			// with its class name further down.
			Playlist currentPlaylist;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			String playlistFilename;
			if ((currentPlaylist = getCurrentPlaylist()) != null) {
				String playlistId = currentPlaylist.id;
				// Each ID defaults to 0, which is not a valid resource ID. getStringArray throws
				// for it, so all four extras must be given.
				int filesResId = intent.getIntExtra(PACKAGE_NAME + NAME_INFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(PACKAGE_NAME + NAME_INFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(PACKAGE_NAME + NAME_INFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(PACKAGE_NAME + NAME_INFIX + "extra.TRACK_TYPES_RES_ID", 0);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null filename passes here and savePlaylist then
				// reports ERROR_SAVING.
				boolean needToSave = !"".equals(playlistFilename) &&
											intent.getBooleanExtra(PACKAGE_NAME + NAME_INFIX + "extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id and name, then the metadata, from the current
						// playlist.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.metadata = currentPlaylist.metadata;
							expander.options = currentPlaylist.options;
							expander.source = currentPlaylist.source;
							expander.extras = currentPlaylist.extras;
							expander.ownerClassName = currentPlaylist.ownerClassName;
							playlist = expander.expand(files,
													titles,
													descriptions,
													trackTypes)
											.build();
						}
					}
				}
				if (expander != null) {
					if (expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist. The static field is replaced only
					// below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio361063_PlaylistManager.currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (needToSave) savePlaylist(playlist, playlistFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, playlistFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancel requests are handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Besides setting the flags, this lets super queue the intent, which
				// onHandleIntent then ignores.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf() leads to onDestroy, which cancels any pending or running work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
