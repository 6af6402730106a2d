/*
 * Plays one playlist at a time on a single MediaPlayer, driven by intents with audio.action.*
 * actions. PLAY either starts a track at once or, when it names another playlist, sends that
 * playlist's load intent. It then waits until onPlaylistLoaded or onPlaylistExpanded posts the
 * playlist to the main thread. Every state change passes through setState. setState mirrors the
 * state into the playlist and the download cache, refreshes the foreground notification and sends
 * a local broadcast. When caching is enabled, the service binds AudioCacheService to play
 * downloaded copies and to keep each track's position.
 */
package net.WeltaFen.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Started with the audio.action.* intents, bound
 * by the list screens, and reports its state through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "net.example.quranmp3.";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, for the static playlist hooks. */
    private static AudioService instance;

    /** Which kind of screen drives the service (extra PLAYER_TYPE). */
    int playerType;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer. The position and duration getters check it,
     * since a MediaPlayer that is not prepared cannot report either value.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * A seek requested before preparation. onPrepared applies it when it is above 0.
     */
    private int startPosition;

    //  A PLAY that waits for its playlist to be loaded
    private String pendingPlaylistId;
    /**
     * -1 means the playlist's current track, as in play().
     */
    private int pendingIndex;
    private int pendingSeekTo;

    private boolean cacheEnabled;
    private AudioCacheService audioCache;
    private boolean cacheBound;
    /**
     * The binder exposes the cache service through serviceRef. On connection, the status of the
     * track in play is pushed at once, so the cache catches up with any playback that began before
     * the bind.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
            updateCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(Playlist playlist) {
        postToService(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        postToService(playlist);
    }

    /** The managers call from their worker threads: the playlist is taken over on the main thread. */
    private static void postToService(final Playlist playlist) {
        // The playlist is handed over on the main looper, the thread onStartCommand also runs on,
        // so playlistArrived never overlaps an intent. instance is checked when the runnable runs,
        // so a playlist that arrives after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && playlist != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    private void playlistArrived(Playlist newPlaylist) {
        // A pending PLAY wins: its playlist is installed, and the saved index and seek are played.
        // Otherwise the playlist replaces the held one only if it is a fresh copy of it. Any other
        // playlist is ignored.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            //  The playlist a PLAY intent waited for
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingIndex, pendingSeekTo);
        } else if (playlist != null && playlist.isSamePlaylist(newPlaylist)) {
            setPlaylist(newPlaylist);
        }
    }

    void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (enabled && !cacheBound) {
            // cacheBound records whether bindService succeeded. A failed bind is therefore retried
            // at the next enable, and unbindService is called only for a bind in place. audioCache
            // is cleared by hand because an explicit unbind does not call onServiceDisconnected.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        } else if (!enabled && cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCache = null;
        }
    }

    Playlist currentPlaylist() {
        return playlist;
    }

    /** A new copy of the playlist that holds the track in play keeps playing it, as its current track. */
    void setPlaylist(Playlist playlist) {
        // Applies only while something is in play and a different playlist object arrives.
        // Example: the service plays a uri at index 3, and the new copy holds that uri at 5, so
        // index 5 becomes current. If the uri is not found, the copy keeps its own index.
        if (playlist != null && playlist != this.playlist && state != PlaybackState.Stopped) {
            int index = playlist.indexOfUri(currentItem.uri);
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    PlaybackState playerState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        return streaming;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before preparation the seek is only stored for onPrepared. Only a seek on a prepared player
     * is broadcast.
     */
    void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = newBroadcast(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        } else {
            startPosition = ms;
        }
    }

    Playlist.PlaybackOrder playbackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the last value given to setRepeatMode is returned.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android 8 (API 26) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // setCacheEnabled(false) unbinds the cache. instance is cleared only if it still points
        // here.
        releasePlayer();
        setCacheEnabled(false);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A binding screen may set the player type. When the extra is absent, the previous value
        // stays.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);

        switch (action) {
            case PREFIX + "audio.action.PLAY": {
                int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
                int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
                String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
                PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");

                // Loading is requested only when the PLAY names a playlist, carries a load intent,
                // and the id differs from the held playlist's. For example, PLAY of the held
                // playlist's own id plays at once.
                if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    //  Not our playlist: have its manager load it, play when it arrives
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    pendingSeekTo = seekTo;
                    String title = intent.getStringExtra(PREFIX + "extra.TITLE");
                    if (title != null) {
                        // The title is shown while the playlist loads.
                        setNowPlayingText(title);
                    }
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load intent was cancelled, the pending play is dropped and the
                        // screens get an error.
                        pendingPlaylistId = null;
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                } else {
                    // A direct play cancels any earlier pending one, so a playlist that arrives
                    // late does not start over it.
                    pendingPlaylistId = null;
                    play(index, seekTo);
                }
                break;
            }
            case PREFIX + "audio.action.PAUSE":
                pause();
                break;
            case PREFIX + "audio.action.STOP":
                stop();
                break;
            case PREFIX + "audio.action.NEXT":
                if (playlist != null) {
                    // The playlist's index moves first, and changeTrack then decides whether
                    // anything plays.
                    playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                    changeTrack();
                }
                break;
            case PREFIX + "audio.action.PREVIOUS":
                if (playlist != null) {
                    playlist.moveToPrevious();
                    changeTrack();
                }
                break;
            default:
                break;
        }

        return START_NOT_STICKY;
    }

    /** Plays the track at index (-1: the playlist's current one); the track in play resumes. */
    private void play(int index, int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // -1 picks the current index, or 0 when the playlist has none yet.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);

        // The same track while something is in play: a paused track resumes if it is prepared.
        // Otherwise it goes back to Preparing so that onPrepared starts it. A track that is
        // Playing or Preparing is left alone, and seekTo is then ignored. Any other case starts
        // the track afresh.
        if (state != PlaybackState.Stopped && item.isSameTrack(currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
        } else {
            startTrack(item, seekTo);
        }
    }

    /** After NEXT or PREVIOUS: plays the new current track unless nothing plays. */
    private void changeTrack() {
        int index = playlist.getCurrentIndex();
        // -1 means the playlist has no current track after the move, so the service stops.
        if (index == -1) {
            stop();
        } else if (state == PlaybackState.Stopped) {
            // While stopped, the screens only hear of the new track, and nothing starts.
            broadcastManager.sendBroadcast(newBroadcast(PREFIX + "broadcast.TRACK_CHANGED"));
        } else {
            startTrack(playlist.getItem(index), 0);
        }
    }

    private void startTrack(AudioItem item, int seekTo) {
        // The track being left has its position saved and its cache status set to STOPPED before
        // currentItem is replaced, since both act on currentItem.
        if (state != PlaybackState.Stopped) {
            //  Leaving the track in play
            saveProgress();
            setCacheStatus(CacheItem.CacheStatus.STOPPED);
        }
        releasePlayer();
        currentItem = item;
        startPosition = seekTo;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastManager.sendBroadcast(newBroadcast(PREFIX + "broadcast.TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // 0 means play from the start.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                // Starts only if the state is still Preparing. After a pause during preparation
                // the track stays prepared but paused, and a later PLAY resumes it through
                // player.start().
                if (state == PlaybackState.Preparing) {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                trackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playbackFailed();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder: folder "audio" and uri
                // "001.mp3" open "audio/001.mp3". The descriptor is closed once the player holds
                // it.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (cacheEnabled && audioCache != null && audioCache.isCached(item.uri)) {
                player.setDataSource(audioCache.getItem(item.uri).filePath);
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
            // Preparing is set before prepareAsync, so onPrepared finds that state and starts
            // playback.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure in setting the source, such as a missing asset or a bad path, stops the
            // service and reports the track.
            playbackFailed();
        }
    }

    private void trackCompleted() {
        releasePlayer();
        if (cacheEnabled && audioCache != null) {
            // A finished track's saved position goes back to 0.
            audioCache.setProgress(currentItem.uri, 0);
        }
        if (playlist != null) {
            playlist.moveToNext(Playlist.TrackAdvanceReason.COMPLETED);
        }
        // Stops when there is no playlist, or when the playlist reports no current track after
        // moving on.
        if (playlist == null || playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            startTrack(playlist.getItem(playlist.getCurrentIndex()), 0);
        }
    }

    /** Stops first: the screens clear the title at Stopped, and then show the error. */
    private void playbackFailed() {
        stop();
        broadcastError(getString(R.string.unable_to_play_track, nowPlayingText));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            saveProgress();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (state != PlaybackState.Stopped) {
            saveProgress();
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
        // stopSelf runs even when playback was already stopped, so a STOP always ends the started
        // service.
        stopSelf();
    }

    /** Keeps the position as the track's bookmark in the cache (its progress). */
    private void saveProgress() {
        // Only a prepared player has a position to save.
        if (prepared && cacheEnabled && audioCache != null) {
            audioCache.setProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        updateCacheStatus();
        updateNotification();

        Intent intent = newBroadcast(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void updateCacheStatus() {
        switch (state) {
            case Playing:
                // Preparing sets no cache status.
                setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                break;
            case Paused:
                setCacheStatus(CacheItem.CacheStatus.PAUSED);
                break;
            case Stopped:
                setCacheStatus(CacheItem.CacheStatus.STOPPED);
                break;
            default:
                break;
        }
    }

    private void setCacheStatus(CacheItem.CacheStatus status) {
        // The EMPTY item is compared by identity and skipped, so no cache entry is made for it.
        if (cacheEnabled && audioCache != null && currentItem != AudioItem.empty()) {
            audioCache.setStatus(currentItem.uri, status);
        }
    }

    /** In the foreground while a track plays; the notification opens the playlist's screen. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        Intent intent = new Intent();
        // With an episode screen, the notification opens it at the current index. Otherwise it
        // opens the owner screen, marked as coming from the notification. With neither, no content
        // intent is set.
        if (playlist != null && playlist.episodeClass != null) {
            intent.setClassName(this, playlist.episodeClass);
            intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
        } else if (playlist != null && playlist.ownerClassName != null) {
            intent.setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.title : null)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentIntent(intent.getComponent() != null    //  one per track: flags 0 keep the first extras
                        ? PendingIntent.getActivity(this, playlist.getCurrentIndex(), intent, 0) : null)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Each call replaces the notification. On pause, stopForeground(false) leaves the
        // foreground state but keeps the notification shown.
        startForeground(NOTIFICATION_ID, notification);
        if (state == PlaybackState.Paused) {
            stopForeground(false);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match.
     */
    static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
