/*
 * Runs playlist work on an IntentService worker, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from four string-array resources,
 * and SAVE writes the current playlist to a file. The static currentPlaylist carries a playlist
 * from one request to the next, so EXPAND and SAVE act on whatever LOAD or EXPAND last stored.
 * Each step records a PlaylistStatus in a field and in shared preferences, which the static query
 * methods read, and outcomes go out as local broadcasts. CANCEL is caught in onStartCommand before
 * queueing and flags the running loader or expander.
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

public class Audio361060_PlaylistManager extends IntentService {
  /**
   * Static, so every instance of this service and the static getter and setter share it; LOAD and
   * EXPAND replace it, EXPAND and SAVE read it, and it stays null until one of them or
   * setCurrentPlaylist stores a playlist.
   */
  private static Playlist currentPlaylist;
  /**
   * The loader and expander are kept in fields rather than locals so onStartCommand and onDestroy
   * can reach the job in progress and cancel it; volatile makes those writes visible across
   * threads.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
   * before an expand.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the last value passed to setStatus. broadcastError reads it, so callers set the status
   * before broadcasting an error.
   */
  private volatile PlaylistStatus status;

  public Audio361060_PlaylistManager() {
     super("Audio361060_PlaylistManager");
     this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Builds an explicit LOAD intent addressed to this service, carrying the file name to read.
   */
  static Intent createLoadIntent(Context context, String fileName) {
     Intent intent;
     (intent = new Intent("com.peldano.atifaslam.Audio361060.PlaylistManager.action.LOAD", null, context, Audio361060_PlaylistManager.class)).putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", fileName);
     // A max age of 0 turns off the staleness check in loadPlaylist. If the extra is missing,
     // onHandleIntent falls back to one day.
     intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
     return intent;
  }

  /**
   * Returns a Playlist with status FRESH, or null with the reason left in the status. Age is now
   * minus the loader's timestamp: with maxAgeMillis of one day (86,400,000) and a file stamped two
   * days ago, elapsed is 172,800,000, so the status becomes STALE and null comes back. A timestamp
   * later than now gives a negative elapsed and is stale too; a max age of 0 or less skips the
   * check.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
     this.playlistLoader = new Playlist.PlaylistLoader();
     Playlist playlist = null;
     if(this.playlistLoader != null) {
        try {
           // Holds the current time for now; the timestamp is subtracted only after read() has
           // filled it in.
           long elapsed = System.currentTimeMillis();
           this.playlistLoader.read(this, fileName);
           // If the read was cancelled, this returns null and leaves the status as the caller set
           // it (LOADING). A failed read ends in ERROR_LOADING.
           if(this.playlistLoader.hasFailed()) {
              this.setStatus(PlaylistStatus.ERROR_LOADING);
           } else if(!this.playlistLoader.isCancelled()) {
              elapsed -= this.playlistLoader.timestamp;
              if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                 this.setStatus(PlaylistStatus.STALE);
                 return playlist;
              }

              playlist = this.playlistLoader.toPlaylist(this);
              this.setStatus(PlaylistStatus.FRESH);
              // AudioService is told here, before the caller stores the playlist in
              // currentPlaylist and broadcasts it.
              AudioService.onPlaylistLoaded(playlist);
           }
        } catch (FileNotFoundException e) {
           // A missing file is reported as NOT_FOUND, kept apart from other I/O failures, which
           // become ERROR_LOADING.
           this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
           e.printStackTrace();
           this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
     }

     return playlist;
  }

  /**
   * Reads the status from shared preferences rather than the field, so it works from any context
   * and sees the last status written by any instance. Returns UNKNOWN when nothing has been
   * stored.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
     PlaylistStatus status = PlaylistStatus.UNKNOWN;
     SharedPreferences preferences;
     if((preferences = wrapper.getSharedPreferences("com.peldano.atifaslam.Audio361060.PlaylistManager", Context.MODE_PRIVATE)) != null && preferences.contains("STATUS")) {
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
     }

     return status;
  }

  public static String getActionPrefix() {
     return "com.peldano.atifaslam.Audio361060.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
     currentPlaylist = playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a null
   * or empty name, or an IOException from the write all fall through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
     if(playlist != null && fileName != null && !"".equals(fileName)) {
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(this.playlistLoader == null) {
           return;
        }

        try {
           // keeps the IOException handler valid even if write() declares no checked exception
           if(false) {
              throw (IOException)null;
           }

           this.playlistLoader.write(this, fileName);
           this.setStatus(PlaylistStatus.SAVED);
           Intent intent = new Intent();
           intent.setAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_SAVED");
           intent.addCategory("android.intent.category.DEFAULT");
           intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", fileName);
           this.broadcastManager.sendBroadcast(intent);
           return;
        } catch (IOException e) {
           e.printStackTrace();
        }
     }

     this.setStatus(PlaylistStatus.ERROR_SAVING);
     this.broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
     this.status = newStatus;
     SharedPreferences preferences;
     if((preferences = this.getSharedPreferences("com.peldano.atifaslam.Audio361060.PlaylistManager", Context.MODE_PRIVATE)) != null) {
        SharedPreferences.Editor editor;
        if((editor = preferences.edit()) != null) {
           editor.putString("STATUS", newStatus.name());
           editor.commit();
        }
     }

  }

  /**
   * Carries the current status as the error reason; file name and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
     Intent intent;
     (intent = new Intent()).setAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.ERROR");
     intent.addCategory("android.intent.category.DEFAULT");
     intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.STATUS", this.status.name());
     if(fileName != null) {
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", fileName);
     }

     if(playlistId != null) {
        intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
     }

     this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
     return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
     return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * LOADING and EXPANDING both count as loading.
   */
  static boolean isLoading(ContextWrapper wrapper) {
     PlaylistStatus status = getStatus(wrapper);
     return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * SAVING and EXPANDING both count as saving, so during an EXPAND isLoading and isSaving both
   * return true.
   */
  static boolean isSaving(ContextWrapper wrapper) {
     PlaylistStatus status = getStatus(wrapper);
     return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
     super.onCreate();
     // Set here because every broadcast uses it; onCreate runs before any intent is handled.
     this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
     // A loader that is reading or writing is marked CANCELLED unless the status is SAVING, in
     // which case it is left alone; a running or pending expander is always cancelled.
     if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
     }

     if(this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
        this.playlistExpander.cancel();
     }

     super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
     if(intent != null) {
        String action = intent.getAction();
        if("com.peldano.atifaslam.Audio361060.PlaylistManager.action.LOAD".equals(action)) {
           // Status becomes LOADING before the file name is checked, so a LOAD without a name
           // moves from LOADING to ERROR_LOADING.
           this.setStatus(PlaylistStatus.LOADING);
           String fileName = intent.getStringExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME");
           long maxAgeMillis = intent.getLongExtra("com.peldano.atifaslam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
           if(fileName != null && !"".equals(fileName)) {
              Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
              // Cancellation wins over any result: if CANCEL arrived, or the loader or an expander
              // from an earlier EXPAND reports cancelled, the loaded playlist is dropped and
              // CANCELLED_LOADING is broadcast as an error.
              if(this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                 this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                 this.broadcastError(fileName, null);
                 return;
              }

              if(playlist == null) {
                 intent = new Intent();
                 intent.setAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                 intent.addCategory("android.intent.category.DEFAULT");
                 // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                 intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.STATUS", this.status.name());
                 intent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", fileName);
                 this.broadcastManager.sendBroadcast(intent);
                 return;
              }

              if(playlist != null) {
                 Intent loadedIntent;
                 (loadedIntent = new Intent()).setAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_LOADED");
                 loadedIntent.addCategory("android.intent.category.DEFAULT");
                 // Stored before the broadcast so receivers that call getCurrentPlaylist see the
                 // new playlist.
                 currentPlaylist = playlist;
                 loadedIntent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME", fileName);
                 loadedIntent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                 this.broadcastManager.sendBroadcast(loadedIntent);
              }

              return;
           }

           this.setStatus(PlaylistStatus.ERROR_LOADING);
           this.broadcastError(fileName, null);
        } else {
           if("com.peldano.atifaslam.Audio361060.PlaylistManager.action.EXPAND".equals(action)) {
              // EXPAND works on currentPlaylist, so it needs an earlier LOAD or
              // setCurrentPlaylist; with none it ends in ERROR_EXPANDING with neither file name
              // nor id.
              this.setStatus(PlaylistStatus.EXPANDING);
              Playlist playlist = currentPlaylist;
              if(playlist != null) {
                 // Taken before expanding so the cancel and error broadcasts can still name the
                 // source playlist.
                 String playlistId = playlist.id;
                 boolean saveAfterExpanding = false;
                 // Each resource id defaults to 0 when absent and is passed to getStringArray, so
                 // callers supply all four.
                 int filesResId = intent.getIntExtra("com.peldano.atifaslam.PlaylistManager.extra.FILES_RES_ID", 0);
                 int titlesResId = intent.getIntExtra("com.peldano.atifaslam.PlaylistManager.extra.TITLES_RES_ID", 0);
                 int descriptionsResId = intent.getIntExtra("com.peldano.atifaslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                 int trackTypesResId = intent.getIntExtra("com.peldano.atifaslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                 String fileName = intent.getStringExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME");
                 // A null file name passes this test, since it is not equal to the empty string;
                 // savePlaylist then rejects it with ERROR_SAVING.
                 if(!"".equals(fileName) && intent.getBooleanExtra("com.peldano.atifaslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                 }

                 Playlist expanded;
                 if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                 } else {
                    expanded = null;
                    if(playlist != null) {
                       Resources resources;
                       if((resources = this.getResources()) == null) {
                          expanded = null;
                       } else {
                          // The expander takes the source's id and name and copies its metadata,
                          // options, source, extras and owner class name; the four arrays feed
                          // expand().
                          this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                          expanded = null;
                          if(this.playlistExpander != null) {
                             String[] files = resources.getStringArray(filesResId);
                             String[] titles = resources.getStringArray(titlesResId);
                             String[] descriptions = resources.getStringArray(descriptionsResId);
                             String[] trackTypes = resources.getStringArray(trackTypesResId);
                             Playlist.PlaylistExpander expander;
                             (expander = this.playlistExpander).metadata = playlist.metadata;
                             expander.options = playlist.options;
                             expander.source = playlist.source;
                             expander.extras = playlist.extras;
                             expander.ownerClassName = playlist.ownerClassName;
                             expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                          }
                       }
                    }
                 }

                 // Checked after expand() returns, because a CANCEL can arrive while it runs.
                 if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                 }

                 if(expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // Order: EXPANDED is set, AudioService is told, currentPlaylist is replaced
                    // and broadcast, then the optional save runs and its status replaces EXPANDED.
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                       Intent expandedIntent;
                       (expandedIntent = new Intent()).setAction("com.peldano.atifaslam.Audio361060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                       expandedIntent.addCategory("android.intent.category.DEFAULT");
                       currentPlaylist = expanded;
                       expandedIntent.putExtra("com.peldano.atifaslam.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                       this.broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if(saveAfterExpanding) {
                       this.savePlaylist(expanded, fileName);
                    }
                 } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                 }
              } else {
                 this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                 this.broadcastError(null, null);
              }
           } else if("com.peldano.atifaslam.Audio361060.PlaylistManager.action.SAVE".equals(action)) {
              this.setStatus(PlaylistStatus.SAVING);
              // Writes whatever currentPlaylist holds; with nothing stored the save ends in
              // ERROR_SAVING.
              this.savePlaylist(currentPlaylist, intent.getStringExtra("com.peldano.atifaslam.PlaylistManager.extra.FILENAME"));
              return;
           }

           "com.peldano.atifaslam.Audio361060.PlaylistManager.action.CANCEL".equals(action);
        }

     }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
     // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
     // at once instead of waiting behind the job it stops.
     if(intent != null && "com.peldano.atifaslam.Audio361060.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        this.cancelled = true;
        if(this.playlistLoader != null) {
           this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(this.playlistExpander != null) {
           this.playlistExpander.cancel();
        }

        this.stopSelf();
     }

     // CANCEL is still handed on and queued; onHandleIntent does nothing with it.
     return super.onStartCommand(intent, flags, startId);
  }
}
