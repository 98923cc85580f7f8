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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player all three screens share. It plays the current item of the playlist it was handed
 * and reads the index and the modes from that same object each time, so a screen's changes reach
 * it. Every change goes out as a local broadcast.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener
{
    public enum PlayerState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.peldano.atifaslam.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.peldano.atifaslam.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.peldano.atifaslam.audio.action.STOP";
    private static final String ACTION_NEXT = "com.peldano.atifaslam.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.peldano.atifaslam.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.peldano.atifaslam.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.peldano.atifaslam.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.peldano.atifaslam.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.peldano.atifaslam.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.peldano.atifaslam.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.peldano.atifaslam.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.peldano.atifaslam.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.peldano.atifaslam.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.peldano.atifaslam.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.peldano.atifaslam.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.peldano.atifaslam.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.peldano.atifaslam.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.peldano.atifaslam.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.peldano.atifaslam.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.peldano.atifaslam.extra.ERROR_MESSAGE";

    // All three screens select this one cache file in AudioCacheService (setCurrentFile).
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";
    private static final long IDLE_TICK_MS = 60000L;
    // Half an hour paused or stopped without a user action releases the player.
    private static final int IDLE_LIMIT = 30;

    // The running instance, for the static hooks the playlist managers call.
    private static volatile AudioService instance;

    /**
     * Idle minutes since the last user action; the screens reset it on every action.
     */
    public int idleCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private int playerType = PlayerType.STREAM.ordinal();

    // Read by the screens' cache sync on a background thread
    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    /**
     * A PLAY for a playlist the service does not hold waits here while that playlist is
     * reloaded. Any user action (setAutoAdvance(false)) drops it.
     */
    private boolean autoAdvance;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver pendingLoadReceiver;

    private final Runnable idleTick = new Runnable()
    {
        @Override
        public void run()
        {
            idleCount++;
            if (idleCount < IDLE_LIMIT)
            {
                handler.postDelayed(this, IDLE_TICK_MS);
                return;
            }

            if (state != PlayerState.Stopped)
            {
                stopPlayback();
            }

            handler.removeCallbacks(this);
            // Ends the service only when no screen is bound to it
            stopSelf();
        }
    };

    /**
     * Called by a playlist manager on its worker thread after it loaded a playlist from its file.
     */
    public static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = instance;
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.playPending(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the expanded list. It keeps its id
     * and the screen that asked for it hands it over; the item playing is held apart from any
     * list, so playback goes on untouched.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Never starts playback. The item playing goes on even when the new list lacks it.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public PlayerState getState()
    {
        return state;
    }

    /**
     * In milliseconds, like getDuration, seekTo and TimeFormat; -1 while nothing is prepared.
     */
    public int getPosition()
    {
        return prepared && player != null ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared && player != null ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared && player != null)
        {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing()
    {
        return state == PlayerState.Preparing;
    }

    /**
     * True when the current item is not played from a local file (asset or cached copy).
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    public boolean hasTrack()
    {
        return prepared && currentItem != null;
    }

    /**
     * The current item's title, or empty when nothing plays.
     */
    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist playlist = this.playlist;
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist playlist = this.playlist;
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoAdvance(boolean autoAdvance)
    {
        this.autoAdvance = autoAdvance;
        if (!autoAdvance)
        {
            dropPending();
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                                                                  getString(R.string.audio_player_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
        {
            instance = null;
        }

        handler.removeCallbacksAndMessages(null);
        dropPending();
        if (player != null)
        {
            player.release();
            player = null;
        }

        prepared = false;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
        {
            return START_NOT_STICKY;
        }

        idleCount = 0;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (ACTION_PLAY.equals(action) && playlistId != null)
        {
            playFromPendingIntent(intent, playlistId);
            return START_NOT_STICKY;
        }

        // The user has taken over: a play still waiting for its playlist is dropped.
        dropPending();
        if (ACTION_PLAY.equals(action))
        {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), null);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stopPlayback();
        }
        else if (ACTION_NEXT.equals(action))
        {
            Playlist playlist = this.playlist;
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            {
                startTrack(playlist.getCurrentItem());
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            Playlist playlist = this.playlist;
            if (playlist != null && playlist.previous())
            {
                startTrack(playlist.getCurrentItem());
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * The PLAY that AudioCacheService sends once a download is saved. It names its playlist by
     * id; a list the service does not hold is reloaded through the manager's LOAD intent and
     * played when onPlaylistLoaded brings it.
     */
    private void playFromPendingIntent(Intent intent, String playlistId)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        Playlist playlist = this.playlist;
        if (playlist != null && playlistId.equals(playlist.id))
        {
            dropPending();
            play(index, title);
            return;
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null)
        {
            return;
        }

        dropPending();
        autoAdvance = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title;

        // A load that ends without a playlist must not leave the play waiting for a later one.
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null)
        {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pendingLoadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent result)
                {
                    String track = pendingTitle;
                    dropPending();
                    broadcastError(getString(R.string.error_unable_to_play, track != null ? track : ""));
                }
            };
            broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        }

        try
        {
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            dropPending();
        }
    }

    private void playPending(Playlist loaded)
    {
        if (autoAdvance && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id))
        {
            int index = pendingIndex;
            String title = pendingTitle;
            dropPending();
            setPlaylist(loaded);
            play(index, title);
        }
    }

    private void dropPending()
    {
        autoAdvance = false;
        pendingPlaylistId = null;
        pendingTitle = null;
        if (pendingLoadReceiver != null)
        {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
    }

    /**
     * Plays the track at index, or the playlist's current one (else the first) for -1. A title,
     * when given, must name the track: the list may have changed since the index was taken. The
     * paused item resumes where it was; the item already playing goes on.
     */
    private void play(int index, String title)
    {
        Playlist playlist = this.playlist;
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }

        if (!playlist.isValidIndex(index))
        {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }

        if (title != null && !title.equals(playlist.getItem(index).title))
        {
            for (int i = 0; i < playlist.size(); i++)
            {
                if (title.equals(playlist.getItem(i).title))
                {
                    index = i;
                    break;
                }
            }
        }

        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item.isSameAs(currentItem) && state != PlayerState.Stopped)
        {
            if (state == PlayerState.Paused)
            {
                player.start();
                setState(PlayerState.Playing);
            }
            else
            {
                // It plays on, but the playlist handed over may be another screen's: that screen
                // and the notification learn the state too.
                setState(state);
            }

            return;
        }

        startTrack(item);
    }

    private void startTrack(AudioItem item)
    {
        if (item == null)
        {
            return;
        }

        storeProgress();
        MediaPlayer player = resetPlayer();
        currentItem = item;
        nowPlayingText = item.title.length() > 0 ? item.title : item.uri;
        // The screens read getNowPlayingText when Preparing arrives.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        try
        {
            String cachedPath = getCachedPath(item);
            if (cachedPath != null)
            {
                player.setDataSource(cachedPath);
                streaming = false;
            }
            else if (item.isAsset())
            {
                Playlist playlist = this.playlist;
                String folder = playlist != null && playlist.folder != null ? playlist.folder : "";
                AssetFileDescriptor descriptor =
                    getAssets().openFd(folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try
                {
                    player.setDataSource(descriptor.getFileDescriptor(),
                                         descriptor.getStartOffset(),
                                         descriptor.getLength());
                }
                finally
                {
                    descriptor.close();
                }
                streaming = false;
            }
            else
            {
                player.setDataSource(item.uri);
                streaming = true;
            }

            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The ready copy AudioCacheService keeps of the item, or null.
     */
    private static String getCachedPath(AudioItem item)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && item.uri.length() > 0 && cacheMap.isReady(item.uri))
        {
            String path = cacheMap.getCachePath(item.uri);
            // A cleared copy stays ready in the map without its file
            if (path != null && new File(path).exists())
            {
                return path;
            }
        }

        return null;
    }

    /**
     * Stores where the current track is left as its progress in the cache file, and saves that
     * file, so the track starts there next time and Rewind has a position to reset. A track that
     * played to its end (the player stopped while the state still says Playing) stores 0; a live
     * stream has no position.
     */
    private void storeProgress()
    {
        AudioItem item = currentItem;
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (prepared && item != null && !item.type.isLiveStream() && cacheMap != null)
        {
            boolean ended = state == PlayerState.Playing && !player.isPlaying();
            cacheMap.setProgress(item.uri, ended ? 0 : player.getCurrentPosition());
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.peldano.atifaslam.extra.FILENAME", CACHE_FILE);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private MediaPlayer resetPlayer()
    {
        prepared = false;
        if (player == null)
        {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else
        {
            player.reset();
        }

        return player;
    }

    private void pause()
    {
        if (state == PlayerState.Playing)
        {
            storeProgress();
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stopPlayback()
    {
        storeProgress();
        if (player != null)
        {
            player.reset();
        }

        prepared = false;
        streaming = false;
        currentItem = null;
        nowPlayingText = "";
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
    }

    /**
     * The source failed: the player stops and the screens show the message in the title.
     */
    private void fail()
    {
        String title = nowPlayingText;
        // A failed player has no position to keep
        prepared = false;
        stopPlayback();
        broadcastError(getString(R.string.error_unable_to_play, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp == player && state == PlayerState.Preparing)
        {
            prepared = true;
            // A track left before its end starts where it was
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
            int progress = cacheMap != null ? cacheMap.getCacheItem(currentItem.uri).progress : 0;
            if (progress > 0)
            {
                mp.seekTo(progress);
            }

            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The end of a track: the playlist's repeat and shuffle modes choose what follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player || state != PlayerState.Playing)
        {
            return;
        }

        Playlist playlist = this.playlist;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
        {
            AudioItem item = playlist.getCurrentItem();
            if (item != null && item.isSameAs(currentItem))
            {
                // Repeat one track, or a list of one: play it again from the start
                storeProgress();
                mp.seekTo(0);
                mp.start();
                broadcastPosition(0);
                return;
            }

            startTrack(item);
        }
        else
        {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player)
        {
            fail();
        }

        return true;
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        handler.removeCallbacks(idleTick);
        switch (newState)
        {
            case Preparing:
            case Playing:
                startForeground(R.id.audio_player_notification, buildNotification());
                break;

            case Paused:
                // The notification stays, so the screen can be reopened to resume
                stopForeground(false);
                notificationManager.notify(R.id.audio_player_notification, buildNotification());
                handler.postDelayed(idleTick, IDLE_TICK_MS);
                break;

            default:
                stopForeground(true);
                handler.postDelayed(idleTick, IDLE_TICK_MS);
                break;
        }
    }

    /**
     * Opens the screen that owns the playlist.
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause :
                          android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setShowWhen(false);
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.ownerClassName != null)
        {
            builder.setContentText(playlist.name);
            Intent intent = new Intent();
            intent.setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }

        return builder.build();
    }

    private Intent newBroadcast(String action)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position)
    {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
