/*
 * Loads, expands and saves playlists in the background, taking requests one at a time on the
 * IntentService worker thread and reporting each outcome as a local broadcast. onHandleIntent
 * dispatches on the action. LOAD reads a file through loadPlaylist and checks its age. EXPAND
 * rebuilds the static current playlist from four string-array resources and can chain into
 * savePlaylist. SAVE writes the current playlist. Every status change goes through updateStatus,
 * which stores it both in a volatile field and in shared preferences, where getStatus and the is…
 * helpers read it. CANCEL is handled in onStartCommand on the calling thread by flagging the
 * fields the worker thread checks.
 */
package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599903585_c958d79066_PlaylistManager extends IntentService {
    static final String ACTION_LOAD =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.action.LOAD";

    /**
     * Maximum accepted age of the loaded file in milliseconds. Zero or a negative value turns off
     * the freshness check in loadPlaylist; if the extra is absent, onHandleIntent falls back to
     * MAX_AGE_MILLISECS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "net.sampledev.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * An empty EXTRA_FILENAME turns this off. A missing filename leaves it on, and savePlaylist
     * then reports ERROR_SAVING.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.sampledev.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name, as a string, in NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS =
            "net.sampledev.quranmp3.PlaylistManager.extra.STATUS";

    /**
     * Also used as the name of the shared preferences file that holds PREF_STATUS.
     */
    static final String NAME = "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager";
    static final String PREF_STATUS = "STATUS";                                                                 // Set when the status of the service changes
    /**
     * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always supplies
     * 0 instead.
     */
    static final long MAX_AGE_MILLISECS = 86400000L;                                                            // One day
    static final String ACTION_CANCEL =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.action.SAVE";

    static final String EXTRA_FILENAME =
            "net.sampledev.quranmp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "net.sampledev.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.sampledev.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String ACTION_PLAYLIST_EXPANDED =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR =
            "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILES_RES_ID =
            "net.sampledev.quranmp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "net.sampledev.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.sampledev.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE read it, and it is replaced after
     * a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing resets it, so once set it stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the current or most recent EXPAND, so that a CANCEL or onDestroy can
     * stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the file being loaded or saved, so that onStartCommand and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Copy of the last status set by updateStatus; broadcasts report its name, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1599903585_c958d79066_PlaylistManager() {
        super("Audioplayer_1599903585_c958d79066_PlaylistManager");
    }

    /**
     * A max age of 0 skips the freshness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1599903585_c958d79066_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that updateStatus persisted, so it works from any component without a
     * running service. Without the key it returns UNKNOWN; a stored name that matches no constant
     * makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                Audioplayer_1599903585_c958d79066_PlaylistManager.NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches the start of the ACTION_* and broadcast action strings, but not the EXTRA_* keys,
     * which lack the class segment.
     */
    public static String getActionPrefix() {
        return "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.";
    }

    /**
     * Returns null on cancellation, file error, staleness, a missing file or an I/O failure. The
     * status set here tells the caller which of these happened, except for cancellation and file
     * errors.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {

            try {
                // Load the playlist from the file
                final long currentTimeInMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Returns without a status change, so status stays LOADING and onHandleIntent's
                // cancellation check decides what gets reported.
                if (playlistFile.isCancelled() || playlistFile.hasError()) {
                    return playlist;
                }

                // Check the freshness of the playlist
                final long age = currentTimeInMillis - playlistFile.timestamp;
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    // Stale
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.getPlaylist(this);

                updateStatus(PlaylistStatus.FRESH);

                // AudioService hears about the playlist before onHandleIntent stores it and sends
                // LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand or onHandleIntent, so every broadcast helper can
        // rely on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while onHandleIntent may still be busy on the worker, which is what
     * lets CANCEL interrupt a request in progress. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Just kill the service if requested
        if (intent != null && Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;                                                                                       // Subsequent playlist loading and building is cancelled
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;                                     // Loading the playlist is cancelled
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();                                                                          // Building the playlist is cancelled
            }
            stopSelf();                                                                                             // The service is killed
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A file being written while status is SAVING is left alone, so destroying the service
        // does not cut off that save from here.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isBuilding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_LOAD.equals(action)) {
            // Set before validation, so isLoadingOrExpanding is true from the start, even for a
            // request that fails at once.
            updateStatus(PlaylistStatus.LOADING);

            // Parse parameters
            final String filename = intent.getStringExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeInMillis = intent.getLongExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1599903585_c958d79066_PlaylistManager.MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Read and process the playlist
            Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
            // Checked before the null result, so a cancelled load reports CANCELLED_LOADING rather
            // than NOT_LOADED. playlistExpander may be left over from an earlier EXPAND on this
            // instance, and if so its cancelled state also marks this load as cancelled.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null) {
                // Send a broadcast to notify the receiver that the playlist could not be loaded
                final Intent reply = new Intent();
                reply.setAction(Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_STATUS, status.name());
                reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(reply);

                return;
            }

            // Send a broadcast to notify the receiver that the playlist has been loaded
            if (playlist != null) {
                final Intent reply = new Intent();
                reply.setAction(Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_PLAYLIST_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so receivers can fetch the playlist through
                // getCurrentPlaylist using the id they receive.
                currentPlaylist = playlist;
                reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_FILENAME, filename);
                reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(reply);
            }
        } else if (Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // Parse parameters
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Read the ids of the string array resources
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_FILENAME);
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist from the string array resources
            Playlist newPlaylist = null;
            // Checked before building so that a CANCEL arriving while earlier requests ran skips
            // the work.
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Keeps id, title and metadata from the current playlist; only the tracks come
                    // from the resource arrays. The builder is stored in a field so that CANCEL
                    // can reach it during addTracks and build.
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.language = playlist.language;
                        newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A CANCEL during the build is reported as CANCELLED_EXPANDING, not as an expansion
            // error.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before currentPlaylist is replaced and before the EXPANDED
            // broadcast.
            AudioService.onPlaylistExpanded(newPlaylist);

            // Send a broadcast to notify the receiver that the playlist has been expanded
            if (newPlaylist != null) {
                final Intent reply = new Intent();
                reply.setAction(Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = newPlaylist;
                reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(reply);
            }

            // Runs on the same worker thread after the EXPANDED broadcast, moving status on
            // through SAVING to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                // Save the expanded playlist
                savePlaylist(newPlaylist, filename);
            }
        } else if (Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

            // Parse parameters
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before the broadcast that
     * follows it is sent.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        android.content.SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }

    private void updateStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Reports ERROR_SAVING for a null playlist or a null or empty filename, otherwise SAVED or
     * ERROR_SAVING depending on whether the write succeeds.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Save the re-processed playlist
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Needed when chained from EXPAND, where status is still EXPANDED; onDestroy looks for
        // SAVING to leave the write alone.
        updateStatus(PlaylistStatus.SAVING);

        // Replaces the loaded file object so that CANCEL targets the file being written.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is whatever updateStatus just set, so each caller sets the failing status
     * before calling this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, final String playlistId) {
        final Intent reply = new Intent();
        reply.setAction(Audioplayer_1599903585_c958d79066_PlaylistManager.ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent reply = new Intent();
        reply.setAction(Audioplayer_1599903585_c958d79066_PlaylistManager.ACTION_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(Audioplayer_1599903585_c958d79066_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }
}
