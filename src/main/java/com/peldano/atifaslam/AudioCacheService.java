/*
 * Runs as an Android service that keeps the audio cache map of one current cache file in memory
 * and coordinates separate downloader, loader, saver and updater services through intents and
 * local broadcasts. Bound clients call the AudioCacheApi methods and other components send start
 * actions; both paths start downloads, loads and saves. The results come back to four inner
 * receivers registered in onCreate and are re-sent as AudioCache broadcasts. A static registry
 * maps cache file names to maps so a map can be handed over by name, while savingFile, loadingFile
 * and nextFile keep one save and one load of a given file in flight and order a load after a save.
 * Downloads started here are counted in pendingCount and pendingDownloads; the service stays in
 * the foreground with a progress notification until the count drops to zero, then saves the
 * current file if its last change is newer than its last save.
 */
package com.peldano.atifaslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All AudioCacheApi calls act on the cacheMap field, so switching the current file changes which
 * map later calls read and write.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of maps by cache file name, shared by every instance and created on the first put;
     * a ConcurrentHashMap holds no null values, so a null map is stored as a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Ignores a null or empty name. For example putCacheMap("a", null) drops the entry for "a",
     * and a later getCacheMap("a") returns null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put has created the registry, or when no
     * map is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Name of the cache file backing cacheMap; empty until a file is chosen, and compared with the
     * AUDIO_CACHE_FILENAME extra of downloader broadcasts to decide whether an event belongs to
     * this map.
     */
    private String currentFile = "";
    /**
     * File to load once the save in flight has ended, whether saved, cancelled or failed; loadFile
     * clears it when it starts that same file.
     */
    private String nextFile = "";

    /**
     * Names of the file being saved and the file being loaded, used to drop a second request for
     * the same file and to match result broadcasts; each is reset to empty once a result for that
     * name arrives, and in onCreate when the receivers register.
     */
    private String savingFile, loadingFile;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Given to each map that becomes current; reports the outcome of a map's file deletion as a
     * DELETED broadcast, or as an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.ItemDeleteListener cacheMapListener = (key, toPath, success) -> {
        if (success)
            broadcastDeleted(key, toPath);
        else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
    };

    /**
     * Built when the service object is constructed, before onCreate, and without a status
     * listener; onCreate attaches itemStatusListener, and switchCurrent or the merge path later
     * replace it with another registered map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * hasChanges compares these: a status change stamps lastChangeTime, while lastSaveTime is
     * stamped only when the saver reports SAVED, not when the save starts. For example, a change
     * at 1000 after a save at 900 counts as changed until a SAVED arrives at, say, 1200.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional extra listener that receives each status change after the STATUS_CHANGE broadcast,
     * when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Attached as the status listener of the current map; stamping lastChangeTime here is what
     * makes the next saveIfChanged write the file after any item status change.
     */
    private StatusListener itemStatusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.atifaslam.extra.STATUS", status.name());
        intent.putExtra("com.peldano.atifaslam.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    };

    /**
     * Writes cacheMap to currentFile only when a change is newer than the last save; saveCache
     * further drops the call when currentFile is empty or a save of it is already in flight.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile, cacheMap);
        }
    }

    /**
     * Handles the downloader's broadcasts for the current map. An event counts as ours when its
     * cache file name equals currentFile or its uri already has an item in cacheMap; other events
     * are ignored, except DOWNLOADED, which is forwarded to the updater for its own cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.peldano.atifaslam.extra.AUDIO_CACHE_FILENAME");
            boolean fileMatches = (filename != null && filename.equals(currentFile));

            // Marks the item DOWNLOADING and adds the uri to pendingDownloads without raising
            // pendingCount; the set ignores a uri already added by download().
            if ("com.peldano.atifaslam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cacheMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.peldano.atifaslam.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("com.peldano.atifaslam.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.peldano.atifaslam.extra.FROM_URI", fromUri);
                    downloading.putExtra("com.peldano.atifaslam.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            if ("com.peldano.atifaslam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Records the file in the current map; when the cache file name differs but
                    // the uri is in this map, this block runs and the forward to the updater below
                    // runs as well.
                    if (fileMatches || cacheMap.isCached(fromUri)) {
                        final String toPath = intent.getStringExtra("com.peldano.atifaslam.extra.TO_PATH");
                        // The status is set after the persisted flag; the status change goes
                        // through itemStatusListener, which stamps the change time so a later
                        // saveIfChanged writes the flag too.
                        cacheMap.setPersisted(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent travels with the request made in download()
                        // and is fired once the file is in place; a cancelled PendingIntent is
                        // ignored.
                        if (intent.getBooleanExtra("com.peldano.atifaslam.extra.AUTOPLAY", false)) {
                            PendingIntent pIntent = intent.getParcelableExtra("com.peldano.atifaslam.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below, since isPending is false once the uri has
                        // left the set; a matching cache file name counts as pending even without
                        // a set entry.
                        boolean pending = (fileMatches || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Each finished download of ours lowers the count. For example, with two
                        // downloads started pendingCount is 2; the first DOWNLOADED leaves 1, and
                        // the second reaches 0, which clamps it, saves if changed and leaves the
                        // foreground, removing the notification.
                        if (pending) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file, let the updater record it there
                    if (!fileMatches) {
                        // The updater needs the cache file name, the uri and the target path; if
                        // any is missing nothing is forwarded.
                        String toPath = intent.getStringExtra("com.peldano.atifaslam.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // All extras of the downloader broadcast, including AUTOPLAY and
                            // AUTOPLAY_INTENT, are copied first, so the three extras set
                            // afterwards override any copied values; the result returns through
                            // AudioCacheUpdaterReceiver.
                            Intent update = new Intent("com.peldano.atifaslam.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                update.putExtras(intent.getExtras());
                            update.putExtra("com.peldano.atifaslam.extra.AUDIO_CACHE_FILENAME", filename);
                            update.putExtra("com.peldano.atifaslam.extra.KEY", fromUri);
                            update.putExtra("com.peldano.atifaslam.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
                return;
            }
            // Updates the download notification only; item status and pending counts are
            // untouched.
            if ("com.peldano.atifaslam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cacheMap.isCached(fromUri))) {
                    long downloaded = intent.getLongExtra("com.peldano.atifaslam.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.peldano.atifaslam.extra.TOTAL_BYTES", 0);
                    // show only the file name
                    String toPath = intent.getStringExtra("com.peldano.atifaslam.extra.TO_PATH");
                    // Shows only the last path segment: "/data/audio/x.mp3" becomes "x.mp3". A
                    // backslash is tried only when there is no slash, and a path with neither
                    // stays whole.
                    if (toPath == null)
                        toPath = "";
                    else {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0)
                            pos = toPath.lastIndexOf('\\');
                        if (pos >= 0)
                            toPath = toPath.substring(pos + 1);
                    }

                    // The single shared builder is updated in place, so each PROGRESS replaces the
                    // previous text and bar; the byte counts are narrowed to int for setProgress.
                    Notification notification = getNotificationBuilder().setContentText(toPath)
                            .setProgress((int) total, (int) downloaded, false).build();

                    // Uses the same id that download() passed to startForeground, so this updates
                    // the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    return;
                }
                return;
            }
            // Cancellation ends a pending download the way DOWNLOADED does but sends no broadcast
            // of its own; listeners learn of it through the STATUS_CHANGE sent for the new status.
            if ("com.peldano.atifaslam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cacheMap.isCached(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (fileMatches || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Sets ERROR and sends one ERROR broadcast: with the downloader's message when it has
            // one, otherwise the generic broadcastError form with an empty FILE extra.
            if ("com.peldano.atifaslam.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (fileMatches || cacheMap.isCached(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.peldano.atifaslam.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.peldano.atifaslam.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.peldano.atifaslam.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(error);
                    } else
                        broadcastError();
                    // Pending bookkeeping matches the CANCELLED branch, so a failed download still
                    // releases the foreground when it was the last one.
                    if (fileMatches || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Stores notfound_<filename> as true in the private AudioCacheService preferences;
     * mergeAndDelete reads this flag and skips loading that file again. apply writes the change in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean("notfound_" + filename, true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE load folds another cache file into the current
     * map and deletes that file; a plain load is accepted only for currentFile and replaces or
     * merges into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peldano.atifaslam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME"); // the file that got loaded
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.peldano.atifaslam.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length()>0 && !filename.equals(currentFile)) {
                            // The loaded map is looked up in the static registry under the loaded
                            // file's name; if none is there, the broadcast has no effect.
                            AudioCacheMap loadCache = AudioCacheService.getCacheMap(filename);
                            if (loadCache != null) {
                                if (loadCache != null) {
                                    // The loaded map takes over as current, so it gets this
                                    // service's listeners, absorbs the items of the map in use,
                                    // and is registered under currentFile.
                                    loadCache.deleteListener = cacheMapListener;
                                    loadCache.statusListener = itemStatusListener;
                                    if (loadCache != cacheMap && cacheMap != null)
                                        loadCache.merge(cacheMap);
                                    cacheMap = loadCache;
                                    putCacheMap(currentFile, cacheMap);
                                }
                                // The merged file is then removed from the app's private files
                                // directory in the background with its result ignored, flagged as
                                // not found so mergeAndDelete skips it later, and dropped from the
                                // registry.
                                File loadedFile = getFileStreamPath(filename);
                                String file = loadedFile.getAbsolutePath();
                                if (loadedFile.exists())
                                    new FileDeleteTask(success -> {
                                    }).execute(file);
                                markNotFound(AudioCacheService.this, filename);
                                putCacheMap(filename, null);
                                // Stamping a change makes saveIfChanged write the merged content
                                // to the current file.
                                lastChangeTime = System.currentTimeMillis(); // mark as changed to trigger auto save
                                saveIfChanged();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // keepAndMerge is true, so items added to the in-memory map while the load
                        // ran are merged into the loaded map when the registry holds a different
                        // map for this name.
                        switchCurrent(filename, true);
                        if (filename.equals(nextFile))
                            nextFile = "";
                        lastChangeTime = System.currentTimeMillis(); // mark as changed to trigger auto save
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
                return;
            }
            // Only the load tracked in loadingFile reports a cancellation.
            if ("com.peldano.atifaslam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // For a merge load the missing file is flagged so it is not requested again; for the
            // tracked plain load it is reported as an error and the current map stays as it was.
            if ("com.peldano.atifaslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
                if (intent.getBooleanExtra("com.peldano.atifaslam.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            // Errors of a merge load are dropped without any broadcast; a plain load error is
            // reported only for the tracked file.
            if ("com.peldano.atifaslam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
                if (intent.getBooleanExtra("com.peldano.atifaslam.extra.MERGE_AND_DELETE", false))
                    ;
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles saver results for the file in savingFile; results for any other name are ignored.
     * Each outcome clears savingFile and then starts the load waiting in nextFile, so a queued
     * load follows the end of the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peldano.atifaslam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamping the save time here makes hasChanges false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("com.peldano.atifaslam.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.peldano.atifaslam.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saved);
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so hasChanges stays true and the
            // next saveIfChanged tries again.
            if ("com.peldano.atifaslam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
                return;
            }
            // A failed save reports a generic error, also leaves lastSaveTime unchanged, and
            // continues with nextFile as a cancellation does.
            if ("com.peldano.atifaslam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles results of the SET_DOWNLOADED requests forwarded for other cache files. SAVED fires
     * the autoplay intent when the result carries one and always sends DOWNLOADED; the pending
     * bookkeeping runs only for a uri still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.peldano.atifaslam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.peldano.atifaslam.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.peldano.atifaslam.extra.PATH");
                    if (intent.getBooleanExtra("com.peldano.atifaslam.extra.AUTOPLAY", false)) {
                        PendingIntent pIntent = intent.getParcelableExtra("com.peldano.atifaslam.extra.AUTOPLAY_INTENT");
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A uri this service started counts against pendingCount; reaching zero saves
                    // and leaves the foreground, as in the downloader receiver.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // Cancelled or failed updates send no broadcast; they only release a pending uri.
            if ("com.peldano.atifaslam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.peldano.atifaslam.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.peldano.atifaslam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.peldano.atifaslam.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Uris whose download is in flight; null whenever empty, and created again by addPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by download(); the service holds the foreground while it is
     * above zero, and each decrement is clamped at zero.
     */
    private int pendingCount;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate and used for progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Built once and reused, so each download start and progress update edits the same builder.
     * The channel id matches the channel created in onCreate, and the ongoing and alert-once flags
     * keep repeated updates silent and stop the user from dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a uri already present has no effect.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Strictly newer: equal times count as saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFile.
     */
    private void saveFile(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Drops a null or empty name, a null map, or a name already being saved. The map goes into the
     * static registry and only its name goes in the intent. savingFile then holds that name, so a
     * save of another file started before the first ends replaces it, and the first save's result
     * no longer matches and is ignored.
     */
    private void saveCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.peldano.atifaslam.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Drops a null or empty name, or a load already in flight for the same name. Loads are started
     * with startService rather than as a foreground service, and the result arrives at
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.peldano.atifaslam.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile))
                nextFile = "";
        }
    }

    /**
     * Makes filename current. Without a registered map it installs a fresh empty map under that
     * name and requests a load, whose LOADED broadcast is then handled for the new current file.
     * With one, that map takes this service's listeners and, when keepAndMerge is set, absorbs the
     * items of the map being replaced. currentFile is set last.
     */
    private void switchCurrent(String filename, boolean keepAndMerge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = itemStatusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = cacheMapListener;
            newCache.statusListener = itemStatusListener;
            if (keepAndMerge && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        currentFile = filename;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, for cases without a specific
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.atifaslam.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error naming the affected item, with a message for display.
     */
    final void broadcastErrorMessage(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.atifaslam.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.peldano.atifaslam.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.atifaslam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.atifaslam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after an item's cached file was deleted, with the item's uri and the deleted path.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", key);
        intent.putExtra("com.peldano.atifaslam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download is complete, whether it was recorded in the current map or by the
     * updater for another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", fromUri);
        intent.putExtra("com.peldano.atifaslam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this service wrapped in a ServiceBinder and call the AudioCacheApi
        // methods on it.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Cache maps are made where no Context is at hand, so they take their directory from here.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on; this one is low importance with no
        // lights, vibration or badge, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the shared AudioCacheMap.EMPTY instance, then attaches the
        // status listener that the field initializer leaves unset.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(cacheMapListener);
        cacheMap.statusListener = itemStatusListener;

        // Each receiver is created and registered once; a filter holding only the DEFAULT category
        // accepts broadcasts that carry no category or only DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldano.atifaslam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.peldano.atifaslam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.peldano.atifaslam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.peldano.atifaslam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.peldano.atifaslam.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldano.atifaslam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.peldano.atifaslam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.peldano.atifaslam.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registration also resets the in-flight save name, so no stale name blocks
                // saveCache.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldano.atifaslam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.peldano.atifaslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.peldano.atifaslam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.peldano.atifaslam.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.peldano.atifaslam.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.peldano.atifaslam.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.peldano.atifaslam.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives during teardown. The final
     * saveIfChanged still starts the saver with the map left in the static registry, and detaching
     * the listeners afterwards keeps later changes to that map from calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The API methods below check for a null map and return neutral values after destroy.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true; // allow rebind
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the start action; START and SET_ITEM have no handler beyond starting the
        // service.
        String action = intent.getAction();
        if (action.equals("com.peldano.atifaslam.AudioCache.action.START")) {
            ;
        } else if (action.equals("com.peldano.atifaslam.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
            // An absent file name falls back to currentFile; with ONLY_IF_CHANGED set, the save
            // runs only when hasChanges is true.
            if ((filename == null || filename.length()==0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            if (!intent.getBooleanExtra("com.peldano.atifaslam.extra.ONLY_IF_CHANGED", false) || hasChanges())
                saveFile(filename);
        } else if (action.equals("com.peldano.atifaslam.AudioCache.action.LOAD_CACHE")) {
            // load the given file or the current one
            String filename = intent.getStringExtra("com.peldano.atifaslam.extra.FILENAME");
            if ((filename == null || filename.length()==0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.peldano.atifaslam.AudioCache.action.SET_ITEM")) {
            ;
        } else if (action.equals("com.peldano.atifaslam.AudioCache.action.DOWNLOAD")) {
            // Same path as the API call: OVERWRITE, AUTOPLAY and AUTOPLAY_INTENT are passed
            // through to download.
            String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.peldano.atifaslam.extra.OVERWRITE", false);
            download(fromUri, overwrite, intent.getBooleanExtra("com.peldano.atifaslam.extra.AUTOPLAY", false), intent.getParcelableExtra("com.peldano.atifaslam.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.peldano.atifaslam.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.peldano.atifaslam.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Unlike the other setters, a progress update stamps a change and starts a save at once,
        // unless a save of the current file is already in flight.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
            lastChangeTime = System.currentTimeMillis();
            saveIfChanged();
        }
    }

    @Override
    public final void setPersisted(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setPersisted(key, value);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending (the count is unchanged) or already cached with
     * an existing file. Returns false when DownloadPolicy refuses or the uri is empty. Only a call
     * that starts a download enters the foreground and raises pendingCount.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already in flight returns true at once, with no second request and no change to
        // the count.
        if (isPending(fromUri))
            return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A ready item whose file still exists is set back to READY and reported through
            // ALREADY_IN_CACHE; a ready item whose file is gone falls through and is downloaded
            // again.
            if (!overwrite && cacheMap.isReady(fromUri)) {
                final String toPath = cacheMap.getCachePath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.peldano.atifaslam.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", fromUri);
                    intent.putExtra("com.peldano.atifaslam.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // DownloadPolicy is checked only after the cache hit, so cached files are still
            // reported when new downloads are refused.
            if (!DownloadPolicy.isAllowed())
                return false;

            // The map picks the target path for the uri and records it before the request is
            // built, so TO_PATH reads back the recorded path.
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            File dir = new File(cacheMap.getDirectory()); dir.mkdirs();
            String cachePath = cacheMap.makeCachePath(fromUri);
            cacheMap.setCachedPath(fromUri, cachePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", fromUri);
            intent.putExtra("com.peldano.atifaslam.extra.TO_PATH", cacheMap.getCachePath(fromUri));
            intent.putExtra("com.peldano.atifaslam.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY", autoplay);
            // The current file name travels with the request and comes back in the downloader's
            // broadcasts, so results for a file switched away from go to the updater instead of
            // this map.
            intent.putExtra("com.peldano.atifaslam.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.peldano.atifaslam.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.peldano.atifaslam.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.peldano.atifaslam.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMime = new ArrayList<>();
            unacceptableMime.add("text/html");
            intent.putStringArrayListExtra("com.peldano.atifaslam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
            // The count is raised and the service enters the foreground with a blank notification
            // before the downloader is started; every call that gets here reuses the same
            // notification id.
            Notification notification = getNotificationBuilder().setContentText("").build();
            pendingCount++;
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);

            addPending(fromUri);
            return true;
        }
        return false;
    }

    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean load = true;
            // probe if the file was marked as not existing
            if (filename != null && filename.length()>0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    load = !prefs.getBoolean("notfound_" + filename, false);
            }
            if (load && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.peldano.atifaslam.extra.FILENAME", filename);
                intent.putExtra("com.peldano.atifaslam.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState stateBeforeCancel = cacheMap.getStatus(fromUri);
            if (stateBeforeCancel == CacheItem.CacheState.QUEUED || stateBeforeCancel == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.peldano.atifaslam.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.peldano.atifaslam.extra.FROM_URI", fromUri);
                intent.putExtra("com.peldano.atifaslam.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.peldano.atifaslam.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for a ready item even though deletion runs asynchronously. On success the item
     * stays READY with persisted false, and the cache file is saved. If the file is already gone,
     * the map is updated and saved directly and no DELETED broadcast is sent.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        // Needs a live map, a non-empty uri and DownloadPolicy approval. An item that is not ready
        // returns false, and a ready item with an empty path returns true without doing anything.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                DownloadPolicy.isAllowed()) {
            if (cacheMap.isReady(fromUri)) {
                final String toPath = cacheMap.getCachePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    if (new File(toPath).exists()) {
                        // The map is captured so the callback updates the map that held the item,
                        // even if the current file changes before the deletion finishes.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(success -> {
                            if (success) {
                                map.setPersisted(fromUri, false);
                                map.setStatus(fromUri, CacheItem.CacheState.READY);
                                saveIfChanged();
                                broadcastDeleted(fromUri, toPath);
                            }
                            else
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }).execute(toPath);
                    } else {
                        // The file is already gone, so the item is updated directly, with no
                        // broadcast.
                        cacheMap.setPersisted(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        saveIfChanged();
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final boolean isReady(String key) {
        if (cacheMap != null)
            return cacheMap.isReady(key);
        return false;
    }

    @Override
    public final String getCachePath(String key) {
        if (cacheMap != null)
            return cacheMap.getCachePath(key);
        return "";
    }

    /**
     * A stored path or a bare file name, as the cache file holds it, mapped to the local file.
     */
    public final String getLocalPath(String path) {
        // For example "x.mp3" becomes <cache dir>/audio/x.mp3, using the directory set in
        // onCreate, while "/sdcard/x.mp3" is returned unchanged.
        return new File(path).isAbsolute() ? path : new File(AudioCacheMap.directory, path).getPath();
    }

    @Override
    public final void setCurrentFile(String filename) {
        // save old file contents and load given file if not yet loaded
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) // the current is already selected
                    return;
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCurrent(filename, true);
                    return;
                }
                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            switchCurrent(filename,false);
        }
    }
}
