/*
 * Runs playlist work off the main thread as an IntentService. LOAD reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can report
 * progress without a service instance. The loaded or expanded playlist is kept in a static field
 * shared with the package, and results go out as local broadcasts carrying the file name, playlist
 * id or status name. CANCEL is acted on in onStartCommand on the main thread, by flagging the file
 * object and builder that onHandleIntent checks on its worker thread.
 */
package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance; only onStartCommand and onDestroy run alongside
 * them, on the main thread.
 */
public class Audio524926_PlaylistManager extends IntentService {

    /**
     * Every action name and every broadcast name starts with this prefix plus a dot, which
     * getActionPrefix hands out.
     */
    private static final String ACTION_PREFIX = "net.example.quranmp3.Audio524926.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";


    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";


    /**
     * Extras use a separate prefix from the actions, so extra keys must be read through these
     * constants rather than built from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "net.example.quranmp3.PlaylistManager";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a LOAD intent has no max-age extra: 1000 × 60 × 60 × 24 = 86,400,000 ms, which
     * fits in int arithmetic before widening to long.
     */
    private static final long DEFAULT_MAX_AGE = (1000 * 60 * 60 * 24); // 1 day

    /**
     * Set in onCreate; every broadcast goes through it, so results are delivered only to receivers
     * in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Name of the preferences file; STATUS is the single key inside it, written by setStatus and
     * read by getStatus.
     */
    private static final String SHARED_PREFS_KEY = "net.example.quranmp3.Audio524926.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Shared across service instances and callers: LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio524926_PlaylistManager() {
        super(Audio524926_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept the
     * file however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio524926_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the prefix with its trailing dot; because BROADCAST_PREFIX is built on
     * ACTION_PREFIX, the result matches both action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it holds the file object of the latest load or save so a cancel can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Returns the playlist only when the file loads without cancel or error and passes the age
     * check; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;

        // The new file object is published to the field before load starts, so a cancel arriving
        // during the read can reach it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // try to load from local storage
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled()
                        && !playlistFile.hasError()) {
                    // loaded ok, check it is not too old
                    long age = currentTime - playlistFile.timestamp;
                    // A maxAge of zero or less disables the check; a timestamp in the future gives
                    // a negative age and counts as stale. Example: with the one-day default, a
                    // file stamped 90,000,000 ms ago gives age 90,000,000 > 86,400,000, so it is
                    // STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // file loaded ok and is not too old, return it
                        playlist = playlistFile.getPlaylist(this);
                        // FRESH is stored before AudioService is told of the playlist.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // file loaded ok but is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (java.io.FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // When the file reports an error or cancel without throwing, nothing is set here and
        // status stays as the caller left it.
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context without this service running;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null
                && sharedPrefs.contains(STATUS)) {
            // valueOf needs the stored string to be an exact constant name, which holds because
            // this key is only written by saveStatus using name().
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Announces a completed save with the file name so listeners can tell which file was written.
     */
    private void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);


    }


    /**
     * Sends the current status field as the error reason, so callers must run setStatus first; the
     * file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);


        broadcaster.sendBroadcast(intent);


    }
    
    /**
     * commit writes synchronously on the calling thread, so the status is stored before the
     * broadcasts that follow it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Mirrors the last persisted status for this instance; broadcastError and the NOT_LOADED
     * broadcast read it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A null playlist, a null or empty file name, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast naming the file; only a completed save returns early
     * with SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy leaves this file object running
            // instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (java.io.IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the in-memory field and the preferences in step; every status change in this class
     * goes through here.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the field, so they report the latest
     * state written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds the builder of the latest EXPAND so a cancel or onDestroy can stop it while it is
     * still pending or building.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every handler path may broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; other file operations and the builder are
        // cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            // I need to cancel any long-running io operations
            if (playlistFile != null
                    && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // I need to cancel the processing
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            Intent broadcast;
            final String action = intent.getAction();

            // LOAD needs a file name; the max-age extra falls back to DEFAULT_MAX_AGE when absent,
            // while createLoadIntent always sets it to 0.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null
                        && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // check for cancellation
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancelled load is reported as an error even if a playlist was read,
                        // and currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // listeners receive its id.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells listeners why no playlist came back, for example
                        // STALE when the file was too old or NOT_FOUND when it was missing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);

                    }
                } else {
                    // A null or empty file name is reported as an error without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND starts from the current playlist, so a successful LOAD or earlier EXPAND
                // must have set it.
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                final Playlist currentlyLoadedPlaylist = getCurrentPlaylist();
                // without a current playlist there is nothing to expand
                if (currentlyLoadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = null;
                if (currentlyLoadedPlaylist != null) {
                    playlistID = currentlyLoadedPlaylist.id;
                }

                // extras
                int resIDFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Missing resource IDs default to 0; getStringArray throws
                // Resources.NotFoundException for an ID that names no string array, so callers
                // must pass all four.
                int resIDTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIDDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIDTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Saving after expansion needs the flag and a name other than the empty string; a
                // null name passes this test, and savePlaylist then reports ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                // A cancel that arrived before this point skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentlyLoadedPlaylist.id);
                } else if (currentlyLoadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the current playlist's id and title and is stored in
                        // the field before building, so a cancel can reach it.
                        playlistExpander = new Playlist.PlaylistBuilder(currentlyLoadedPlaylist.id, currentlyLoadedPlaylist.title);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(resIDFiles);
                            String[] titles = res.getStringArray(resIDTitles);
                            String[] descriptions = res.getStringArray(resIDDescriptions);
                            String[] trackTypesStr = res.getStringArray(resIDTrackTypes);

                            // I initialise the new playlist with the values of
                            // the current playlist, and then add the new values
                            // (files, titles etc)
                            playlistExpander.files = currentlyLoadedPlaylist.files;
                            playlistExpander.descriptions = currentlyLoadedPlaylist.descriptions;
                            playlistExpander.titles = currentlyLoadedPlaylist.titles;
                            playlistExpander.trackTypes = currentlyLoadedPlaylist.trackTypes;

                            // addTracks receives the four resource arrays and build then produces
                            // the playlist; a cancel during this call is caught by the check
                            // below.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypesStr).build();
                        }
                    }
                }

                // check if this process was cancelled during expansion
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // Cancellation wins over a built playlist: it is discarded and currentPlaylist
                    // keeps the previous one.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    if (playlist != null) {
                        // EXPANDED is stored and AudioService notified before the broadcast, and
                        // the optional save runs last, so a failed save moves the status to
                        // ERROR_SAVING after EXPANDED was already broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentlyLoadedPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentlyLoadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

            }

        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind the work it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // I need to cancel any long-running io operations
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                // I need to cancel the processing
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy repeating the
                // cancellation for anything still pending or building.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
