/*
 * Shows a podcast's episode list and drives playback, downloads, ringtone setting and track info
 * for it. onStart binds an audio service and an audio cache service and registers four local
 * broadcast receivers; onStop saves state and undoes all of it. The playlist is either built
 * straight from resource arrays or produced by a playlist manager service. That service answers
 * LOAD and EXPAND intents by broadcast, and the activity then rebuilds its list adapter and hands
 * the new list to the audio service. A background task reconciles each track's cache status with
 * the files on disk, the network and the player. Buttons, menus and the context menu are turned
 * into intents or direct calls on the two services.
 */
package net.WeltaFen.quranmp3;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Shows the podcast's episode list and controls playback through the audio service
 */
public class Podcast37112 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener,
        ItemEventSource.OnItemSelectedListener, ItemEventSource.OnItemEventListener {

    /**
     * Static, so the value is shared by every instance of this activity. onCreateItemContextMenu adds
     * the download and download-and-play entries only while this is true.
     */
    private static boolean downloadAllowed;

    /**
     * Bundle key for the status text
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * One helper shared by all instances; isParentReachable passes it this activity and the
     * "material" style.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means unset. onCreate then fills it from ResourceUtils.getTitleRes, and the share
     * paths pass it to ResourceUtils.getTitle.
     */
    int titleRes = -1;
    /**
     * The text last passed to setStatusText. onSaveInstanceState stores it under STATUS_TEXT and
     * onCreate shows it again after recreation.
     */
    private String statusText;
    /**
     * Assigned when the audio service connection is made and nulled only in onDestroy. Binding is
     * asynchronous, so nearly every playback path checks it for null: a button pressed before the
     * connection arrives does nothing.
     */
    private AudioService audioService;
    /**
     * True to allow setting the ringtone
     */
    private boolean ringtoneAllowed = false;
    /**
     * True to allow setting the notification sound
     */
    private boolean notificationAllowed = false;
    /**
     * True to allow setting the alarm sound
     */
    private boolean alarmAllowed = false;
    /**
     * True to allow sharing
     */
    private boolean shareEnabled = false;
    /**
     * True to show a Share menu item
     */
    private boolean shareMenuVisible = false;
    /**
     * Audio cache service
     */
    private AudioCacheService audioCache;
    /**
     * Cleared when the audio cache service disconnects
     */
    private AudioCacheControl cacheSnapshot;
    /**
     * The list the adapter shows. It can be swapped for the service's own instance on connect, or
     * for the manager's loaded or expanded list, so code should not keep its own copy of the
     * reference across those events.
     */
    private Playlist playlist;
    /**
     * True once onStart has started and is binding the audio cache service
     */
    private boolean audioCacheStartedFlag = false;
    /**
     * Created and registered in onStart only while null, then unregistered and nulled in onStop,
     * so each receiver is registered at most once per start/stop cycle.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used to receive service broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds only the most recent task. startCacheSync overwrites it on each call, so onStop can
     * cancel just the last task started.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created in a field initializer while the activity is constructed, so it posts to that
     * thread's looper. showTrackInfo and the asset error path post to it so that dialogs and
     * toasts are shown from there rather than from the metadata task's callback thread.
     */
    private final Handler handler = new Handler();

    /**
     * Assigned in onCreate. Many methods here call recyclerView.getAdapter() without a null check,
     * so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Communicates with the audio service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        /**
         * Called by the Android system to notify a client that a connection to a service has been established
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound service to hand back an AudioServiceBinder whose
            // serviceRef holds the AudioService.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
            // Lets onStop know it must unbind, and stops playTrack and onStart from binding a
            // second time.
            audioServiceBound = true;

            // Use the audio service's current playlist, if it has one
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.currentPlaylist();
                // An empty or missing service playlist means the service has nothing loaded, so it
                // takes this activity's list. Player type 2 is the same value every intent from
                // this activity sends.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so the current index and player state the list shows are
                    // the service's own. A different playlist is left untouched and the service
                    // keeps playing it.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Runs even when the service kept a different playlist, so cache statuses are
                // still reconciled for this list.
                startCacheSync();

                // Start playing?
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes goto_current_track now
            // that the service's playlist is known.
            supportInvalidateOptionsMenu();
        }

        /**
         * Called by the Android system when a connection to a service has been lost
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old service until
            // onDestroy nulls it.
            audioServiceBound = false;
        }
    };
    /**
     * True to unbind the audio service connection
     */
    private boolean audioServiceBound = false;
    /**
     * Connects to the audio caching service
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        /**
         * Called by the Android system to notify a client that a connection to a service has been established
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Setup audio caching
            audioCache = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
            // onStop unbinds and nulls audioCache only while this flag is true.
            audioCacheBound = true;
            // onStart makes the same two calls when the cache is already bound, so the cache files
            // are set up the same way on the first bind and on each later start.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeAndDelete("Podcast37112_cache.dat");

            // Covers the case where the audio service connected first and this cache arrived later
            // while the service was on this playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.currentPlaylist())) {
                audioService.setCacheEnabled(true);
            }
            // setupAdapter may have built the adapter before the cache existed, passing a null
            // cache, so the cache is handed to it now.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCache);
            }
            // Launch thread to sync the playlist and cache
            startCacheSync();
        }

        /**
         * Called by the Android system when a connection to a service has been lost
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The lost service must not be used through the adapter or the snapshot, so both are
            // cleared; audioCache itself is nulled only in onStop.
            audioCacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache((AudioCacheControl) null);
            }
        }
    };
    /**
     * True to unbind the audio caching service connection
     */
    private boolean audioCacheBound;
    /**
     * Each run flips blinkOn and shows or hides the current-time view; BlinkHandler decides when
     * runs happen. Nothing changes until setCurrentTimeText has looked the view up.
     */
    private BlinkHandler blinkScheduler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Build a PendingIntent to play a track in the given playlist
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                int requestCode) {
        // Android shares PendingIntents whose intents are equal and whose request codes match, so
        // callers pass a fresh IdGenerator value, as onContextItemSelected group 11 does, to keep
        // each play request separate. Flags are 0.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Build an Intent to play a track in the given playlist
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Create the intent to play the track
        Intent intent = new Intent("net.example.quranmp3.audio.action.PLAY", null, context, AudioService.class);
        // Set the index of the track to play
        intent.putExtra("net.example.quranmp3.extra.TRACK_INDEX", trackIndex);
        // Set the player type
        intent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 2);
        // Set the playlist id
        if (playlist != null) {
            // Without a playlist only the track index, player type, manager prefix and load intent
            // reach the service.
            intent.putExtra("net.example.quranmp3.extra.PLAYLIST_ID", playlist.id);
        }
        // Set the prefix to use to access the playlist manager
        intent.putExtra("net.example.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37112_PlaylistManager.getActionPrefix());
        // Set the title, if any
        if (title != null && !title.isEmpty()) {
            // An empty title is treated like no title, and no TITLE extra is sent.
            intent.putExtra("net.example.quranmp3.extra.TITLE", title);
        }
        // Create an intent to load the playlist into the audio service
        Intent serviceIntent = Podcast37112_PlaylistManager.createLoadIntent(context, "Podcast37112_playlist.json");
        // Pass the playlist loading intent to the audio service
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.next(), serviceIntent, 0);
        // The manager's load intent travels as a PendingIntent with its own fresh request code, so
        // the audio service can have the saved playlist file loaded by itself when this play
        // intent arrives.
        intent.putExtra("net.example.quranmp3.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        // Done
        return intent;
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts from
     * SetRingtoneService, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.example.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.example.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's answers to the LOAD, EXPAND and SAVE intents this activity sends. It
     * drives the playlist swap, the adapter rebuild, the hand-over to the audio service and the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // selectAndPlay is decided against the list the activity had before the swap. The
                // service follows the new list only if it has no playlist or is on the old one.
                // Example: the service is playing another list, so this stays false and
                // setPlaylist below is skipped.
                boolean selectAndPlay = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.currentPlaylist();
                    // Keep the service on this playlist unless it is playing a different one
                    if ((audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist)) {
                        selectAndPlay = true;
                    }
                }
                // The incoming list is forced to repeat OFF and to the order from
                // getPlaybackOrder, whatever the loaded file held.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder newOrder = getPlaybackOrder();
                // The manager hands its result over through a static current playlist. A null
                // there leaves the activity as it was and the broadcast has no effect.
                Playlist loadedPlaylist = Podcast37112_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playbackOrder = newOrder;
                    // Runs before setupAdapter so the service's current track and player state are
                    // copied into the new list before the adapter draws it.
                    syncPlaylistWithService(playlist);

                    // setupAdapter may also start a pending auto-play. After it, the loaded list
                    // is written back through the manager by savePlaylist.
                    setupAdapter();

                    // Save the playlist
                    savePlaylist();

                    // Make the new playlist the service playlist
                    if (selectAndPlay) {
                        // Reached only when the service was free or on the old list; otherwise the
                        // service keeps the playlist it has.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist from the resources
                expandPlaylist();
            } else if ("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED, with two differences: the list is not saved here,
                // because expandPlaylist already asked the manager to save after expanding, and
                // the refresh spinner is stopped at the end.
                boolean selectAndPlay = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.currentPlaylist();
                    // Keep the service on this playlist unless it is playing a different one
                    if ((audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist)) {
                        selectAndPlay = true;
                    }
                }
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder newOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast37112_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.playbackOrder = newOrder;
                    syncPlaylistWithService(playlist);

                    setupAdapter();

                    // Make the new playlist the service playlist
                    if (selectAndPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returned no playlist, so every expand answer ends the
                // spinner.
                stopRefreshAnimation();
            } else if ("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name. Enum.valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only a failed expand has a visible effect, which is stopping the
                        // spinner; the other statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Update the UI in response to cache events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache status and download progress are drawn per row, so any change redraws the
            // whole list.
            if ("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Cache status/progress have changed
                // Update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.example.quranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("net.example.quranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    // The toast appears only when the deleted uri is a track of this playlist;
                    // deletions of other uris are ignored.
                    int fileIndex = playlist.indexOfUri(fromUri);
                    if (fileIndex != -1) {
                        Toast.makeText(Podcast37112.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.example.quranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                // Either of the two file names used with setCurrentFile and mergeAndDelete counts.
                // A load of either one re-runs the cache sync and redraws the list.
                if ((filename != null) &&
                   (filename.equals("audio_cache.dat") || filename.equals("Podcast37112_cache.dat"))) {
                    startCacheSync();

                    // Update the UI
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.example.quranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.example.quranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                // A missing or empty message shows nothing.
                String errorMessage = intent.getStringExtra("net.example.quranmp3.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast37112.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Update the UI in response to event from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service is on another playlist are ignored entirely, errors
            // included, so the status text only reports problems with this playlist.
            boolean serviceOnThisPlaylist = isServiceOnThisPlaylist();
            if (!serviceOnThisPlaylist) {
                // Nothing to do
                return;
            }

            if ("net.example.quranmp3.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.example.quranmp3.extra.STATE");
                intent.getIntExtra("net.example.quranmp3.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.example.quranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent; the same value moves the seek
                    // bar and, through TimeFormatter, sets the time text.
                    int seekPosition = intent.getIntExtra("net.example.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.example.quranmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.example.quranmp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.example.quranmp3.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text replaces the track title through setStatusText, so it is also
                    // kept for onSaveInstanceState.
                    Podcast37112.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * AsyncTask that brings the cache status of the playlist's tracks in line with the cached files
     * and the audio service state
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Run on background thread
         *
         * @return Return true to update the UI
         */
        @Override
        protected final Object doInBackground(Object[] voids) {
            // Returns true when any status or protection changed, so onPostExecute redraws the
            // list. With the audio service known, it also queues downloads and fixes playing and
            // streaming statuses; without it, only protection and DOWNLOADED statuses are
            // reconciled. Both loops stop early once the task is cancelled, and nothing runs
            // before both the playlist and the cache exist.
            boolean reloadNeeded = false;
            // Read once: onStop and onDestroy may clear the fields while this runs.
            AudioCacheService audioCache = Podcast37112.this.audioCache;
            AudioService audioService = Podcast37112.this.audioService;
            if ((playlist != null) && (audioCache != null)) {
                // Network state is read once per run, so a change during the loop is only seen by
                // the next sync.
                boolean onWifiNetwork = ConnectivityUtils.isWifi();
                boolean isOnline = ConnectivityUtils.isConnected();
                if (audioService != null) {
                    // When the service is on another list, currentItem is AudioItem.empty(), and
                    // isCurrentItem is only acted on together with isAudioPlaylist below.
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
                    AudioItem currentItem = isAudioPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int fileCount = playlist.size();
                    for (int fileIndex = 0; (fileIndex < fileCount) && !isCancelled(); fileIndex++) {
                        AudioItem item = playlist.getItem(fileIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (audioCache.isDownloaded(uri)) {
                                CacheItem track = audioCache.getItem(uri);
                                // A protected entry keeps its protection only while the device is
                                // on Wi-Fi and the file is on disk. Example: protected file,
                                // device on mobile data, so setProtected(uri, false) runs and the
                                // list is redrawn.
                                if (track.locked) {
                                    if (!(onWifiNetwork && fileExists(track.filePath))) {
                                        // Remove the protection
                                        audioCache.setProtected(uri, false);
                                        reloadNeeded = true;
                                    }
                                } else if (track.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (onWifiNetwork && fileExists(track.filePath)) {
                                        // Protect the downloaded file from expiration
                                        audioCache.setProtected(uri, true);
                                    } else {
                                        // Reset the status to "none"
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    reloadNeeded = true;
                                }
                                CacheItem.CacheStatus trackStatus = track.status;
                                // Queued tracks start downloading only while online, only for
                                // remote items, and never for live sources.
                                if (isOnline && (trackStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        audioCache.downloadFile(item.uri, false);
                                    }
                                } else if (((trackStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (trackStatus == CacheItem.CacheStatus.STREAMING)) &&
                                        (!isAudioPlaylist || !isCurrentItem)) {
                                    // A track marked PLAYING or STREAMING that the service is not
                                    // actually playing in this list is set to STOPPED.
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    reloadNeeded = true;
                                }
                            }
                            // If this is the current file, and it's playing or paused,
                            // make sure the status is correct
                            if (isAudioPlaylist && isCurrentItem) {
                                // For the service's current track in this list the cache status is
                                // made to mirror the player: STREAMING or PLAYING while playing,
                                // PAUSED while paused. In any other player state continue leaves
                                // the status alone. This runs whether or not the track is
                                // downloaded.
                                CacheItem.CacheStatus statusToSet;
                                if (audioService.isPlaying()) {
                                    statusToSet = audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (audioService.isPaused()) {
                                    statusToSet = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCache.setStatus(uri, statusToSet);
                                reloadNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the protection rule runs. The continue
                    // statements skip entries that need no change, so reloadNeeded stays false for
                    // them.
                    int fileCount = playlist.size();
                    for (int fileIndex = 0; (fileIndex < fileCount) && !isCancelled(); fileIndex++) {
                        AudioItem item = playlist.getItem(fileIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCache.isDownloaded(uri)) {
                                CacheItem track = audioCache.getItem(uri);
                                if (track.locked) {
                                    if (onWifiNetwork && fileExists(track.filePath)) {
                                        continue;
                                    }
                                    // Remove the protection
                                    audioCache.setProtected(uri, false);
                                } else {
                                    if (track.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifiNetwork && fileExists(track.filePath)) {
                                        // Protect the downloaded file from expiration
                                        audioCache.setProtected(uri, true);
                                    } else {
                                        // Reset the status to "none"
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                reloadNeeded = true;
                            }
                        }
                    }
                }
            }
            // The boolean is autoboxed to Boolean for the raw AsyncTask and unboxed again in
            // onPostExecute.
            return reloadNeeded;
        }

        /**
         * Called after execution completes
         *
         * @param result Return true to update the UI
         */
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never redraws, even if it had already changed statuses.
            Boolean reloadNeeded = (Boolean) result;
            if (!isCancelled() && reloadNeeded && (recyclerView != null)) {
                // Update the adapter now, if it exists
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Reads the position from the audio service and reposts itself on the seek bar every 1000 ms
     * while playing. When playback stops, the last run updates the bar once and stops posting. It
     * does nothing while seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Keep updating the SeekBar while the audio is playing
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is given that same value and
                    // the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Check again in a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Index of the track to play automatically when ready, -1 for none
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True to automatically start playing the first track when ready
     */
    private boolean autoPlayFirst;
    /**
     * Set by onToolbarSwatchReady, which ignores a color of -1.
     */
    private int toolbarColor;

    /**
     * Show the status text in the track title view
     */
    private void setStatusText(String status) {
        // Stored before the view lookup, so the text is kept for onSaveInstanceState even when no
        // view is found.
        statusText = status;
        // The view is looked up once and cached; playTrack and onStop reset the field to null so
        // the next call looks it up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Show the current playback time
     */
    private void setCurrentTimeText(String text) {
        // Looked up once and cached; blinkScheduler also reads this field, so blinking only starts
        // after the first call here.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Create the analytics event name
     */
    private static String getEventName() {
        // Lower-cases "Podcast" and appends "_event", giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Show the Context menu for an item
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position or before a playlist exists. Each entry's item
        // id is the track position, and its group id is the action onContextItemSelected
        // dispatches on: 11 download and play, 12 download, 13 cancel download, 14 stream, 15
        // play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);

            // Set the context menu header
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set the menu items
            if (audioCache != null) {
                // The first branch covers remote, non-local items not yet in the cache; local and
                // cached items get the play branch. Without a bound cache only the share entry can
                // be added.
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCache.isCached(item.uri)) {
                    // If downloads are allowed, then add the download and download/play track menu items
                    if (downloadAllowed) {
                        boolean isDownloadable = false;
                        if (audioCache != null) {
                            CacheItem.CacheStatus status = audioCache.getStatus(item.uri);
                            // Downloadable unless queued, downloading, downloaded or playing.
                            // Example: status NONE gives both download entries; STREAMING gives
                            // only Download, because download-and-play is held back while
                            // streaming.
                            isDownloadable = (status != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (isDownloadable) {
                            // "Download and play" is not offered while streaming
                            if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            // Add a context menu option to cache the track
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // If a download is in progress, add a menu option to cancel the download
                    boolean downloadInProgress = audioCache != null &&
                            audioCache.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    // Cancel is offered only while the cache reports DOWNLOADING for this uri.
                    if (downloadInProgress) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // If not playing or downloading, add a menu option to stream the track
                    boolean streamAvailable = false;
                    if (audioCache != null) {
                        CacheItem.CacheStatus status = audioCache.getStatus(item.uri);
                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        streamAvailable = (status != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (streamAvailable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // If playing, add the appropriate pause/stop/rewind items
                    boolean isCurrent = (audioService != null)
                            && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        // Add the rewind menu item if the stored position is > 0
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Not downloadable, offer play options
                    boolean isCurrent = (audioService != null)
                            && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isCurrentIndex(position);
                    // This branch reads the player state from the playlist's playerState field,
                    // not from the service. Play is offered unless this is the current track and
                    // it is Playing. Example: current track Paused gives Play, Stop and possibly
                    // Rewind, but no Pause.
                    AudioService.PlaybackState playState = playlist.playerState;
                    if (!isCurrent || playState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((playState == AudioService.PlaybackState.Playing) ||
                                (playState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getProgress(item.uri) > 0) {
                        // Add the rewind menu item if the stored position is > 0
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for uris the cache holds.
                    if ((item != null) && audioCache.isCached(item.uri)) {
                        // Add the Delete option
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid position, whatever the cache state, while shareEnabled
            // is true.
            if (shareEnabled) {
                // Add a context menu option for sharing
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play the given track
     * <p>
     * Starts the audio service and binds to it if it isn't bound yet.
     */
    private void playTrack(int trackIndex) {
        // Update the track index
        if (playlist != null) {
            // The current index moves even if playback below does not start, so currentIndex()
            // reports the chosen track either way.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is taken from the adapter, not the playlist. Without an adapter item or an
        // audio service nothing is played.
        AudioItem audioResource = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioResource != null) && (audioService != null)) {
            // The service is switched to this list, with caching on, before the play intent is
            // sent, so the intent's track index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.example.quranmp3.extra.TRACK_INDEX", trackIndex);
            if (audioCache != null) {
                int offset = audioCache.getProgress(audioResource.uri);
                // Stored cache progress becomes the seek position. A value of 0 still sends
                // SEEK_TO 0; only a negative value leaves the extra out.
                if (offset >= 0) {
                    intent.putExtra("net.example.quranmp3.extra.SEEK_TO", offset);
                }
            }
            startService(intent);
            // Makes setStatusText look the title view up again on its next call.
            trackTitleView = null;
            // Binds with the same play intent if not bound yet. audioServiceStarted tells onStart
            // that a bind is already under way.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                // Bind the audio service if it wasn't already bound
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Ask for permission to write external storage, then set the ringtone
     *
     * @param pendingRingtoneType The requested ringtone type (1 ringtone, 2 notification, 3 alarm)
     * @param pendingTrackIndex   The index of the track to use
     */
    private void requestRingtonePermission(int pendingRingtoneType, int pendingTrackIndex) {
        // Save the parameters in case we get a yes response
        this.pendingRingtoneType = pendingRingtoneType;
        // Kept in fields because the answer arrives later, in onRequestPermissionsResult or in the
        // dialog callbacks. Every path that ends the request resets both fields to -1.
        this.pendingTrackIndex = pendingTrackIndex;
        // Request permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The ringtone type doubles as the permission request code, so
                                // cases 1, 2 and 3 in onRequestPermissionsResult map back to
                                // ringtone, notification and alarm.
                                ActivityCompat.requestPermissions(Podcast37112.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast37112.this.pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the request parameters
                                Podcast37112.this.pendingRingtoneType = -1;
                                Podcast37112.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    /**
                     * Cancel is the same as clicking No
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the request parameters
                        Podcast37112.this.pendingRingtoneType = -1;
                        Podcast37112.this.pendingTrackIndex = -1;
                    }
                };
                // Show the dialog
                String message = getString(R.string.file_save_permission_request);
                // Yes requests the permission; No, any other button or the back button clears the
                // pending request.
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
            }
        } else {
            // Permission already granted - just set the ringtone
            switch (pendingRingtoneType) {
                // 1 maps to ringtone, 2 to notification and 3 to alarm. Any other value sets
                // nothing, but the pending request is still cleared below.
                case 1:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the request parameters
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Ask for permission to write the system settings
     */
    private void requestWriteSettingsPermission(int pendingRingtoneType, int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        // The pending values survive the trip to the system settings screen. Request code 50
        // brings the user back to onActivityResult, which checks canWriteSettings again before
        // moving on to the storage permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open for this app.
                                intent.setData(Uri.parse("package:net.WeltaFen.quranmp3"));
                                Podcast37112.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the request parameters
                                Podcast37112.this.pendingRingtoneType = -1;
                                Podcast37112.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the request parameters
                        Podcast37112.this.pendingRingtoneType = -1;
                        Podcast37112.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hand a track to SetRingtoneService
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in this order, each showing its own toast and stopping: external storage, a
        // playlist, a valid item, not a live source, and for the phone ringtone only, a phone
        // radio. Example: a device without telephony can still set a notification or alarm sound.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type;
        // its result comes back as the broadcasts SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.example.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.example.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.example.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * True unless the device reports no phone radio
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Load the playlist from the device
     * <p>
     * Sends the load action to the Podcast37112_PlaylistManager service.
     *
     * @param defaultMaxPlaylistDataAgeMilliseconds The maximum age, in milliseconds, of saved data to use
     *                                              without refreshing
     */
    private void loadPlaylist(long defaultMaxPlaylistDataAgeMilliseconds) {
        // The manager answers by broadcast: PLAYLIST_LOADED swaps in the saved list, and
        // PLAYLIST_NOT_LOADED makes the receiver expand the list from resources instead.
        Intent intent = new Intent("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.action.LOAD", null, this,
                Podcast37112_PlaylistManager.class);
        // Set the filename of the playlist to load
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37112_playlist.json");
        // Set the data age for playlist files
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                defaultMaxPlaylistDataAgeMilliseconds);
        // Start loading the playlist
        startService(intent);
    }

    /**
     * Show a confirmation dialog
     *
     * @param message        The Yes/No question to ask
     * @param clickListener  Where to send the Yes and No clicks
     * @param cancelListener Where to send the cancel(back) button
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Show the confirmation dialog
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Show the track info dialog once the metadata is available
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and item are cleared first, so the progress dialog's cancel listener finds
        // nothing left to cancel. The dialog switch itself is posted to the handler, so it runs on
        // the handler's thread whatever thread calls trackInfoReady.
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates it anew through onCreateDialog.
                    Podcast37112.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast37112.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from the item and its stream metadata
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // The metadata is compared by reference with TrackMetadata.empty(). Only real metadata
        // adds the current song and the stream lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Episode 5" with current song "Intro" gives "Episode 5", two line
            // separators, then "Intro"; an empty current song leaves only the title.
            trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // A nonzero serverStatus counts as online. Then come current and unique listeners,
            // peak, maximum and bitrate, one entry per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // rows for any track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True if the given text differs from the last HTML that failed to parse
     */
    private boolean isNewHtml(String html) {
        // Null never counts as new; any other text counts as new unless it equals lastFailedHtml.
        return html != null && !html.equals(lastFailedHtml);
    }

    /**
     * True if the cached file for the uri exists
     */
    private boolean fileExists(String path) {
        // Needs a bound cache and a non-empty path.
        // Callers pass CacheItem.filePath, the absolute path of the file.
        return audioCache != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
     * Make the audio service use the given playlist, keeping its current track where possible
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service has no playlist, the new
        // one is simply handed to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.currentPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // If the service list already equals the activity's current list, the index search
                // is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated list is left alone: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched in the new list, first by item, then
                    // by uri. Example: service index -1 and the current item sits at 5 in the new
                    // list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state keeps the context menu's play, pause and stop choices
                // in line with the service.
                newPlaylist.playerState = audioService.playerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Save the repeat mode and show an optional message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to three places: the service, the playlist and the preferences under
        // REPEAT_MODE. commit() writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("net.WeltaFen.quranmp3.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created on first use and reused, so repeated changes set new text on
            // the same toast instead of creating one per change.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The status text view
     */
    private TextView trackTitleView;

    /**
     * Have the playlist manager build the playlist from the resource arrays
     */
    private void expandPlaylist() {
        // Start expanding the playlist
        Intent intent = new Intent("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast37112_PlaylistManager.class);
        // Create a playlist that matches this activity
        Playlist.PlaylistBuilder listBuilder = new Playlist.PlaylistBuilder(this);
        // The playlist set on the manager here has no tracks added by this code; the track files,
        // titles, descriptions and types travel in the intent as resource array ids.
        listBuilder.id = "Podcast37112/podcast_playlist_2";
        listBuilder.expandMode = Playlist.ExpandMode.MANUAL;
        listBuilder.playbackOrder = getPlaybackOrder();
        listBuilder.repeatMode = Playlist.RepeatMode.OFF;
        listBuilder.episodeClass = "net.WeltaFen.quranmp3.Podcast37112_Episode";
        // The template is set on the manager before the intent is sent.
        Podcast37112_PlaylistManager.setCurrentPlaylist(listBuilder.build());
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast37112_track_files);
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast37112_track_titles);
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast37112_track_descriptions);
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast37112_track_types);
        // Save the playlist after expanding it
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37112_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED branch of the receiver
        // does not save again.
        intent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // start the service
        startService(intent);
        // The spinner starts now if the refresh menu item exists; otherwise onCreateOptionsMenu
        // starts it once the menu is built.
        startRefreshAnimation();
    }

    /**
     * Create the adapter or update the existing one, then start any requested playback
     */
    private void setupAdapter() {
        // Without the recycler view nothing is set up, and any requested auto-play stays pending.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the current playlist and cache, and the cache
        // may still be null. Later calls reuse the adapter and replace its cache only when one
        // exists.
        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache));
        } else {
            // Use the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setAudioCache(audioCache);
                }
            }
        }
        // The saved listIndex is applied on every call, including each playlist swap from the
        // receiver.
        restoreScrollPosition();

        // Start playing, if requested
        if ((playlist != null) && (audioService != null)) {
            // Auto-play runs only when the service is ready, or paused on another list. Either way
            // the request is then dropped. Example: the service is paused on this same list, so
            // playTrack is not called and the index still resets to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no first-track request there is nothing to do, and autoPlayFirst is already
                // false.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Handle a context menu item selected by the user
     *
     * @param menuItem The selected menu item; its item id is the track index
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track position set in onCreateItemContextMenu; -1 marks an entry
        // that is not tied to a track and goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1, 2 and 3 start the ringtone, notification and alarm flows. Without permission
        // to write settings the user goes to the settings screen first; with it, the storage
        // permission step follows directly.
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Create the intent to share
                if (shareEnabled) {
                    // Share text comes from buildNowPlayingText; the toasts cover a missing
                    // playlist or item, and the send intent starts only when one was built.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareLine = buildNowPlayingText(item);
                            if (shareLine.length() == 0) {
                                shareLine = getString(R.string.listening_to,
                                        ResourceUtils.getTitle(this, titleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareLine);
                        } else {
                            String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Run the intent
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Show the track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Must be stored before showDialog, because onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO reads pendingAudioItem to start the metadata
                        // fetch.
                        pendingAudioItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isRemote() && !item.type.isLive()) {
                        // Intent to start playing the track after downloading
                        int playRequestCode = IdGenerator.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, position, item.title,
                                playRequestCode);
                        if (playIntent != null) {
                            // Send the download intent
                            if (audioCache != null) {
                                // With the cache bound, the download is queued directly with the
                                // play intent. Without it, the same request goes to
                                // AudioCacheService as a DOWNLOAD intent with the AUTOPLAY extras.
                                audioCache.enqueueDownload(item.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.example.quranmp3.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.example.quranmp3.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.example.quranmp3.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isRemote() && !item.type.isLive()) {
                        if (audioCache != null) {
                            // Plain download with no play afterward, by direct call or, when the
                            // cache is not bound, by intent with AUTOPLAY false.
                            audioCache.downloadFile(item.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("net.example.quranmp3.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.example.quranmp3.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.example.quranmp3.extra.AUTOPLAY", false);
                            // Send the download intent
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if ((playlist != null) && (audioCache != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Cancelling needs a bound cache; without one the entry does nothing.
                        audioCache.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack, which uses stored cache progress as the
            // start position.
            case 15:
                // Stream or play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the position is the service's current track in
                    // this list; for any other position nothing is sent, though the selection
                    // still counts as handled.
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.currentPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind
                if ((audioService != null) && (playlist != null)) {
                    // For the service's current track the player seeks to 0 and the stored
                    // progress is reset; for other tracks only the stored progress is reset, and
                    // that needs a bound cache.
                    boolean rewound = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.currentPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.uriAt(position), 0);
                        }
                        rewound = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.uriAt(position), 0);
                        rewound = true;
                    }
                    // The list is redrawn only if a rewind actually happened.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCache != null) {
                            // Deletes through the bound cache, or sends a DELETE intent to
                            // AudioCacheService when not bound; the DELETED broadcast later shows
                            // the toast.
                            audioCache.deleteCache(item.uri);
                        } else {
                            // Use the audio caching service to delete the file
                            Intent actionIntent = new Intent("net.example.quranmp3.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("net.example.quranmp3.extra.FROM_URI", item.uri);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every matched group returns true, even when its conditions stopped it from acting.
        return true;
    }

    /**
     * Get the playback order setting
     * <p>
     * If there isn't one defined in the playlist or player, use the default.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        // The result starts as SEQUENTIAL, and that value is what the method returns.
        Playlist.PlaybackOrder result = Playlist.PlaybackOrder.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    result = audioService.playbackOrder();
                } else {
                    result = Playlist.PlaybackOrder.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Restore the scroll position saved in onPause
     */
    private void restoreScrollPosition() {
        // getPreferences is this activity's own preferences file; with nothing saved, the list
        // scrolls to 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int selectIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectIndex);
            }
        }
    }

    /**
     * Build a line of now-playing text that includes track info if it's available, and
     * the track's URI
     * <p>
     * The title is followed by album, artist and release date in parentheses when available.
     *
     * @param item The audio item to use
     * @return Return a non-null result
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the text inside out: title, then optional details in parentheses, then the uri,
        // all wrapped in the listening_to string.
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                String artist = item.artist;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                String dateString = item.releaseDate;
                boolean hasDate = ((dateString != null) && (dateString.length() > 0));
                // Example: title "Ep 1", album "Album A", artist "Artist B", no date gives "Ep 1
                // (Album A, Artist B)". A date alone gives "Ep 1 (" plus the abbreviated formatted
                // date plus ")".
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";
                    Date theDate;
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += (", " + artist);
                        }
                        if (hasDate) {
                            theDate = DateParser.parse(dateString);
                            details += (", " + DateUtils.formatDateTime(this, theDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasDate) {
                            theDate = DateParser.parse(dateString);
                            details += (", " + DateUtils.formatDateTime(this, theDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasDate) {
                        theDate = DateParser.parse(dateString);
                        details += DateUtils.formatDateTime(this, theDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The uri follows after a space. With no title only the uri is used, and with
                // neither, an empty string goes into listening_to.
                result = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * True if the audio service is using this activity's playlist
     */
    private boolean isServiceOnThisPlaylist() {
        // Many UI paths ask this before sending service actions; it is false until the service
        // connects.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.currentPlaylist());
    }

    /**
     * True if external storage is mounted
     */
    private static boolean isExternalStorageMounted() {
        // Compared against MEDIA_MOUNTED only, so read-only mounts count as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Bundle key for needRefreshAction
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Bundle key for playlistExpandable
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys for the track info dialog state, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_FAILED_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key for refreshSpinning
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Dialog ID for the track info
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ID for getting track info
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True if we need playlist refresh menu item
     */
    private boolean needRefreshAction;
    /**
     * True to start the animation when the action bar is ready to display it
     */
    private boolean refreshSpinning;
    /**
     * The refresh menu item
     */
    private MenuItem refreshMenuItem;

    /**
     * True if the playlist is currently expandable
     */
    private boolean playlistExpandable;

    /**
     * Ringtone request waiting for a permission
     */
    private int pendingRingtoneType = -1;
    /**
     * -1 when no ringtone request is waiting, matching pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;

    /**
     * True once onStart has started binding the audio service
     */
    private boolean audioServiceStarted = false;

    /**
     * Start an asynchronous cache synchronization task to update the UI if needed
     */
    private void startCacheSync() {
        // Each call starts a fresh task and replaces the stored reference.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Return the user-friendly ringtone type name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException.
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Return the activity title used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37112_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" style.
        return navigationHelper.isParentReachable(this, "material");
    }

    /**
     * Enable the toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return true for detail activities
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Return the activity type used for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when a toolbar swatch is ready
     *
     * @param color The color of the Toolbar Swatch
     * @param mode  The mode of the Toolbar Swatch
     */
    @Override
    protected void onToolbarSwatchReady(int color, int mode) {
        // A color of -1 is ignored, so the last valid swatch color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Create and start the UI
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the recycler view and layout manager are set up before any path that
        // calls setupAdapter or restoreScrollPosition, and saved state is read before the playlist
        // decision below uses showingTrackInfo and updateTrackInfo.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37112_activity_title);

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the recycler view's size, letting it skip layout work.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleRes == -1) {
            // Get the default accent color
            titleRes = ResourceUtils.getTitleRes(this);
        }

        // True when a track info fetch was under way at save time; it forces a fresh playlist load
        // below.
        boolean updateTrackInfo = false;
        // Get the restored state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastFailedHtml = savedInstanceState.getString(LAST_FAILED_HTML);
            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            updateTrackInfo = pendingAudioItem != null;

            // Get the track info state
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Get the saved status text, if any
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Shows the restored status text right away in the title view.
                setStatusText(statusText);
            }

            // Get the flag to start the action bar animation
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is the track to play once the service and adapter are ready; -1 means
            // none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // First-track auto-play is always off at creation.
        autoPlayFirst = false;

        // Is the Podcast37112_PlaylistManager loading or expanding a playlist for us?
        if (Podcast37112_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37112_track_types,
                        R.array.Podcast37112_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner for an expand still running from before.
            if (Podcast37112_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37112_track_types,
                    R.array.Podcast37112_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist, accepting data up to a day old
                long desiredDataAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || updateTrackInfo) {
                    desiredDataAge = 0;
                }
                loadPlaylist(desiredDataAge);
            } else {
                // Create the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast37112/podcast_playlist_2";
                // Non-expandable playlists are built here from the four resource arrays, with the
                // same path, expand mode, order, repeat mode and episode class that expandPlaylist
                // uses.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast37112_track_files,
                        R.array.Podcast37112_track_titles,
                        R.array.Podcast37112_track_descriptions,
                        R.array.Podcast37112_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.playbackOrder = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.episodeClass = "net.WeltaFen.quranmp3.Podcast37112_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the rotation at creation in lastDisplayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.setupContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Clean up our UI
     */
    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so its callback does not show dialogs for a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle the player buttons
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play sends the current index of this list, or 0 without a playlist, after making
            // this list the service's list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.example.quranmp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, prev and next go to the service; otherwise
                // only the local selection moves and the list is redrawn.
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServiceOnThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is reported from getPlaybackOrder; the order itself is not changed here.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SHUFFLE) {
                    Toast.makeText(this, R.string.audio_shuffle_is_on, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Respond to a menu item click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle top menu items
        boolean handled = false;
        // Shuffle items fall through unhandled to the superclass. The repeat items need a
        // playlist; without one they also fall through.
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Find the current list item and jump to it
                if ((playlist != null) && (audioService != null)) {
                    // The episode screen opens only for the service's current track in this list;
                    // otherwise the no_current_track toast shows, and either way the item counts
                    // as handled.
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.currentPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isAudioPlaylist && (index != -1)) {
                        // Open the current track's activity
                        Intent intent = new Intent(this, Podcast37112_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The playlist is handed to the episode activity through the manager's
                        // static current playlist.
                        Podcast37112_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String actionName = audioService.getStopAction();
                    Intent actionIntent = new Intent(actionName, null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service's title plus its current item's uri. A title
                // equal to no_track is skipped. Without a track in the service, the list's current
                // item is used, and with nothing at all the app name.
                if ((audioService != null) && audioService.isPrepared()) {
                    // Get name from the audio service
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ResourceUtils.getTitle(this, titleRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Save the list position and start expanding the playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Prepare the menu before Android shows it
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        // Make the "goto current track" menu item visible or hidden
        boolean isVisible = false;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Visible only when the service is on this list and that list has a current track;
            // onServiceConnected and the receiver invalidate the menu to refresh this.
            isVisible = (playlist != null) && (audioService != null) &&
                    playlist.isSamePlaylist(audioService.currentPlaylist()) && (playlist.getCurrentIndex() != -1);
            item.setVisible(isVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is retaining its state
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true from here until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save UI state changes to the savedInstanceState. This bundle will be
     * passed to onCreate if the process is killed and restarted.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so onCreate can restart the metadata fetch for the same item after recreation.
        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(LAST_FAILED_HTML, lastFailedHtml);

        // Save the track info display state
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view; when the dialog is not showing, the
        // offset is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Save the track info values
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save the flag to start the action bar animation
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text, if any
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Save the list position and the playlist's player state and current track
     */
    private void savePlaybackState() {
        // Needs the layout manager; without it nothing is saved, not even the player state.
        if (layoutManager != null) {
            // -1 (no fully visible row) becomes 0, the same default restoreScrollPosition uses.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences savePrefs = getPreferences(Context.MODE_PRIVATE);
            if (savePrefs != null) {
                SharedPreferences.Editor editor = savePrefs.edit();
                if (editor != null) {
                    // Save the position
                    editor.putInt("listIndex", index);

                    // Save the player state and current index
                    if (playlist != null) {
                        // Saves the player state name and the current index, neither of which is
                        // read back elsewhere here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Create a dialog used to show a "please wait" message or display track info
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: created once per id through showDialog, filled by onPrepareDialog
        // before each showing, and removed with removeDialog to force a rebuild.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Get the dialog's layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Reset the state to allow showing the dialog again
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Reset the state to allow showing the dialog again
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The indeterminate progress dialog shown while metadata is fetched.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                // Set the dialog message
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancel the metadata task when the dialog is cancelled
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes this dialog so the next request
                        // builds a fresh one; if the task had already finished, nothing happens
                        // here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            Podcast37112.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fill the track info dialog, or start fetching the track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the trackInfo fields. Each row's heading, line and text
                // are shown together when its value is non-empty and all hidden otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String contentString;
                        // An empty title falls back to the track_has_no_title string instead of
                        // hiding the row.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            contentString = trackInfoTitle;
                        } else {
                            contentString = getString(R.string.track_has_no_title);
                        }
                        textView.setText(contentString);
                    }

                    // Artist row, shown or hidden as a unit.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album row, shown or hidden as a unit.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year row, shown or hidden as a unit.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream metadata row, built by setTrackInfo only for real metadata.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description row, shown or hidden as a unit.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling earlier
                            // would be clamped to the unmeasured content. trackInfoScrollY is 0
                            // for a freshly fetched track and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once laid out
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the fetch. Each task reports through
                // trackInfoReady into showTrackInfo, which swaps this dialog for the info dialog.
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Live sources are fetched from the stream unless the uri equals
                        // lastFailedHtml; then the dialog is shown from the item alone with empty
                        // metadata.
                        if (isNewHtml(item.uri)) {
                            // Get track info from the live stream
                            pendingAudioItem = item;
                            TrackInfoListener listener = new TrackInfoListener() {
                                @Override
                                public void trackInfoReady(TrackMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // No stream metadata available
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // Track info for files
                        pendingAudioItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void trackInfoReady(TrackMetadata result) {
                                showTrackInfo(item, result);
                            }
                        };
                        // Assets are read from the package's assets, other files through the
                        // stream metadata task.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            metadataTask = assetTask;

                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                // The playlist folder prefixes the asset name when set. Example:
                                // folder "audio", uri "a.mp3" gives "audio/a.mp3"; an empty or
                                // null folder uses "a.mp3".
                                String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                // On failure the task and item are cleared, and the toast names
                                // the track; the progress dialog stays until the user cancels it.
                                e.printStackTrace();

                                // Reset the dialog state
                                metadataTask = null;
                                pendingAudioItem = null;

                                // Show the can't get info message
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String cantMessage = getString(R.string.could_not_get_track_info, item.title);
                                            Toast.makeText(Podcast37112.this, cantMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any non-asset, non-live item uses RemoteMetadataTask with the uri.
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after process death with no item saved,
                    // only a toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                String cantMessage = getString(R.string.could_not_get_track_info, getString(R.string.no_current_track));
                                Toast.makeText(Podcast37112.this, cantMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Create the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater menuInflater = getMenuInflater();
        // The share and refresh items are in the inflated menu and are removed below when not
        // wanted.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // shareMenuVisible decides whether Share stays in the toolbar as an always-shown action
        // with its icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh item only if the playlist is expandable
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists. A spin requested before the
            // menu existed, flagged by refreshSpinning, is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the animation that was requested before the menu existed
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Start the refresh animation, or remember to start it when the menu is ready
     */
    private void startRefreshAnimation() {
        // With no menu item yet, the request is stored in refreshSpinning for onCreateOptionsMenu.
        // Once started, the flag goes back to false.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_progress);
            refreshSpinning = false;
        } else {
            // Delay the spinning until the toolbar is ready
            refreshSpinning = true;
        }
    }

    /**
     * Stop the refresh animation
     */
    private void stopRefreshAnimation() {
        // Clears refreshSpinning even when the item does not exist, which drops any deferred
        // start.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Save the playlist
     */
    private void savePlaylist() {
        // The manager reads the playlist from its static current playlist, so setCurrentPlaylist
        // must run before startService.
        Intent saveIntent = new Intent("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.action.SAVE", null, this,
                Podcast37112_PlaylistManager.class);
        // Set the filename
        saveIntent.putExtra("net.WeltaFen.quranmp3.PlaylistManager.extra.FILENAME", "Podcast37112_playlist.json");
        // Hand the playlist to the manager
        Podcast37112_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the service
        startService(saveIntent);
    }

    /**
     * Continue a ringtone request after returning from the write settings screen
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. A grant moves on to the
        // storage permission for the saved type and track; a refusal clears the pending request.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) &&
                            (pendingTrackIndex != -1)) {
                        // Ask for WRITE_EXTERNAL_STORAGE permission
                        requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // No permission -- can't set anything
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Return true if the application may write the system settings
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this
        // returns true.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Save the list position when the activity goes into the background
     */
    @Override
    public void onPause() {
        // Saving on every pause keeps the scroll position for the next restoreScrollPosition.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Reload or re-expand an expandable playlist when the activity restarts
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED manager status
        // re-expands, and SAVED reloads with the one-day limit (86,400,000 ms). Other statuses
        // change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Podcast37112_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the list again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist, accepting data up to a day old
                long desiredDataAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(desiredDataAge);
            }
        }
    }

    /**
     * Check the WRITE_EXTERNAL_STORAGE permission request results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes equal the ringtone types from requestRingtonePermission. On a grant the
        // pending track is set, and in every case the pending request is cleared afterward.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the request parameters
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Bind the services and register the broadcast receivers
     */
    @Override
    public void onStart() {
        // Order: read the play mode, bind the audio service, start and bind the cache service,
        // then register the receivers.
        super.onStart();

        // The playerType field is read from preferences; every intent here still sends player type
        // 2.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind the audio service
        if (!audioServiceBound && !audioServiceStarted) {
            // Marked started before the bind so a second onStart or playTrack before the
            // connection arrives does not bind again. onStop resets it with audioServiceBound.
            audioServiceStarted = true;
            Intent audioServiceIntent = new Intent("net.example.quranmp3.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the caching service
        if (!audioCacheBound && !audioCacheStartedFlag) {
            audioCacheStartedFlag = true;
            // Start the service
            Intent intent = new Intent("net.example.quranmp3.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service stays running after this activity
            // unbinds, until it is stopped. BIND_IMPORTANT raises its binding priority.
            startService(intent);
            // Bind to the service
            bindService(intent, audioCacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && (audioCache != null)) {
            // Already bound from an earlier start: repeat the same file setup the connection
            // callback makes.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeAndDelete("Podcast37112_cache.dat");
        }

        // Listen for downloader broadcasts
        if (audioCacheReceiver == null) {
            // Cache events; the handler in AudioCacheServiceReceiver redraws rows, shows toasts
            // and re-runs the cache sync.
            IntentFilter intentFilter = new IntentFilter("net.example.quranmp3.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.example.quranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.example.quranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.example.quranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.example.quranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Listen for audio player broadcasts
        if (audioReceiver == null) {
            // Player events; AudioServiceReceiver drops them unless the service is on this
            // playlist.
            IntentFilter intentFilter = new IntentFilter("net.example.quranmp3.broadcast.STATE_CHANGED");

            intentFilter.addAction("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.example.quranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.example.quranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.example.quranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listen for ringtone broadcasts
        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("net.example.quranmp3.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("net.example.quranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist broadcasts
        if (playlistReceiver == null) {
            // Manager answers to LOAD, EXPAND and SAVE.
            IntentFilter intentFilter = new IntentFilter(
                    "net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Save the playlist, unbind the services and unregister the receivers
     */
    @Override
    public void onStop() {
        // Teardown order matters: save the playlist, cancel the sync, unbind audio, detach the
        // cache from the adapter, save the cache, unbind the cache, then unregister the receivers.
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Podcast37112_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, since that run ends with
            // its own save.
            savePlaylist();
        }

        // Cancels only the task started last; earlier tasks run to their end, and their
        // onPostExecute redraw happens only if they were not cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service, also while its connection is still pending
        if (audioServiceBound || audioServiceStarted) {
            // Resetting audioServiceStarted lets the next onStart bind again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // Stop receiving cache updates in the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter stops reading the cache before the cache service is unbound.
        if (adapter != null) {
            adapter.setAudioCache((AudioCacheControl) null);
        }

        // Must run before audioCache is nulled below; it receives the still-bound cache, or null
        // when not bound.
        AudioCacheService.saveCache(this, audioCache);
        // Unbind the audio caching service, also while its connection is still pending
        if (audioCacheBound || audioCacheStartedFlag) {
            // audioCacheStartedFlag is reset with the binding so the next onStart starts and binds
            // the cache again.
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStartedFlag = false;
            audioCache = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are released here; setStatusText looks the title view up again on its next
        // call.
        trackTitleView = null;
        seekBar = null;

        // Stop refreshing
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the adapter when a list item is clicked
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        // Display the episode activity for the track
        Intent intent = new Intent(this, Podcast37112_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Use the same playlist
        Podcast37112_PlaylistManager.setCurrentPlaylist(playlist);
        // The episode activity gets the track index and, through the manager's static current
        // playlist, the same list. AdHelper.load receives an ActivityStarter wrapping the intent.
        AdHelper.load(this, new ActivityStarter(this, intent));
    }

    /**
     * The display rotation at creation
     */
    private int lastDisplayRotation = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The single toast reused by setRepeatMode.
     */
    private Toast toast = null;
    private int seekOffset = -536870913;
    private int seekTarget = -536870913;
    private boolean blinkOn = false;
    /**
     * Scroll offset of the track info dialog: saved on rotation, reset to 0 for a new track,
     * applied in onPrepareDialog.
     */
    private int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and kept for onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Values shown in the track info dialog, set by setTrackInfo and saved and restored through
     * the bundle.
     */
    private String trackInfoTitle;
    private String trackInfoArtist;
    private String trackInfoAlbum;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;

    /**
     * True if we're displaying the track info dialog
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched
     */
    AudioItem pendingAudioItem;
    /**
     * The current track info task that is running
     */
    MetadataTask metadataTask;
    /**
     * HTML that wouldn't parse
     */
    volatile String lastFailedHtml;
}
