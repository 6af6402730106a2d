/*
 * Runs an audio player screen: it lists a playlist in a RecyclerView, binds to AudioService for
 * playback, and mirrors the service's state in the play, pause, seek and title controls. The
 * playlist is either built directly from the track resource arrays or loaded and expanded by
 * Audio524926_PlaylistManager. That manager's local broadcasts replace the `playlist` field and
 * pass it on to the service. User actions from buttons, menus and row context menus mostly become
 * intents started on the service. The service reports back through local broadcasts, which
 * AudioServiceReceiver turns into seek bar, title and button updates. Shuffle and repeat choices
 * are stored in shared preferences and applied to both the activity's and the service's playlist.
 * onStart binds the service and registers the receivers, and onStop releases them and drops cached
 * view references.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

/**
 * Acts as the click listener for the transport buttons and as the row-click and row-context-menu
 * listener for PlaylistAdapter. refreshList passes `this` three times to the adapter constructor.
 */
public class Audio524926 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener,
    ItemEventSource.OnItemSelectedListener,
    ItemEventSource.OnItemEventListener
{
    private static boolean firstStart = true;


    /**
     * Request code for the system "modify settings" screen started by requestWriteSettingsThenSet.
     * onActivityResult matches this value to resume a pending sound assignment.
     */
    private static final int ACTIVITY_REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * These three codes do two jobs. They tell apart ringtone, notification and alarm requests,
     * and they are passed as the runtime-permission request code, so onRequestPermissionsResult
     * can map the code back to the matching RingtoneManager type.
     */
    private static final int PERMISSION_REQ_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQ_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQ_CODE_ALARM_SOUND = 3;

    /**
     * Keys in the getAppPreferences file. The stored values are enum constant names read back with
     * valueOf, so renaming a PlaybackOrder or RepeatMode constant makes an already stored value
     * throw IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * refreshItem is the menu item whose action view becomes a spinner while the playlist expands.
     * refreshPending records a spinner request made before onCreateOptionsMenu had found that
     * item.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can restore it.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;
    private Toast toast = null;

    /**
     * Taken from the binder's serviceRef and may be null. onServiceDisconnected only clears
     * serviceBound, so this reference stays set until onDestroy.
     */
    private AudioService audioService;
    private boolean serviceBound;

    /**
     * Runs when bindService from onStart or playTrack completes. It decides whether the service
     * adopts this screen's playlist, or this screen adopts the service's matching instance, and
     * then performs any auto-play that was waiting for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation below, so the controls reflect whatever
            // the service was already doing when the binding arrived.
            updateControls();

            // A service that is paused on this playlist makes the current-time text blink, the
            // same way a Paused STATE_CHANGED broadcast does.
            if (audioService != null) {
                if (isServiceOnThisPlaylist()) {
                    final AudioService.PlaybackState state = audioService.playerState();

                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }

            // Three cases follow. A service with no playlist, or an empty one, is given this one.
            // A service on the same playlist has its instance adopted, so the activity and service
            // share one current index and state. A service on a different playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.currentPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                } else {
                    // After this assignment `playlist` and the service's playlist are the same
                    // object, so index changes made here, such as moveToPrevious, are seen by the
                    // service too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is
                // reset to -1 after use, so a later reconnect does not restart the same track.
                if (autoPlayTrack >= 0) {       //  Play selected track (if any)
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {   //  Play first track
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The effective modes can fall back to the service's own modes when no preferences are
            // available, so the indicators are refreshed once the service is known.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True from the bindService call in onStart or playTrack until onStop. It stops onStart from
     * binding a second time before the first connection arrives, and onStop unbinds when either
     * this flag or serviceBound is set.
     */
    private boolean serviceBinding;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Connection for AudioCacheService. Download, cancel, delete and bookmark actions use the
     * bound service directly when audioCacheService is set; otherwise most of them fall back to
     * starting the service with an intent.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file first, then merges the file named
            // after this screen into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio524926_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the cache watcher together with the binding, so nothing keeps using it after
            // the service goes away.
            cacheWatcher = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible. It is started when
     * playback pauses, and stopBlinking stops it and forces the text visible again.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private CacheSyncTask cacheTask;

    private AudioCacheControl cacheWatcher;


    /**
     * Both tints keep this initial value when applyThemeColors gets -1 and the theme has no
     * toolbar_theme attribute.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags gate both the entries that onCreateItemContextMenu adds and the matching
     * handlers in onContextItemSelected. The ringtone entry additionally needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareInMenu = true;
    /**
     * Local (in-process) broadcast manager. All three receivers registered in onStart use it, so
     * they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    private boolean blinkVisible = false;

    /**
     * Polls the service once a second. It reposts itself only while isPlaying is true, so polling
     * ends on its own after a pause or stop, and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position to report, so the label
                    // shows 0:00 instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted here (dialog removal,
     * showTrackInfo) run on the UI thread even when a metadata task calls back from elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Track index to start once both the service and the playlist are ready; -1 means none. Both
     * onServiceConnected and refreshList consume and reset it.
     */
    private int autoPlayTrack = -1;

    /**
     * String resource for the screen title used in share text. -1 means not yet resolved, and
     * onCreate resolves it through ResourceUtils.
     */
    int fallbackTitleRes = -1;

    private int displayRotation = -1;

    private boolean playlistExpandable;

    /**
     * Read from PodcastPreferences in onStart. The intents built in this class always put 0 into
     * the player type extra and the service field.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Remember which sound type and which playlist row must be applied once a permission is
     * granted; -1 in both means nothing is pending. They are cleared on denial, on dialog cancel
     * and after a permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingListIndex = -1;

    private int swatchColor;

    /**
     * The settings screen gives no useful result code, so the handler checks canWriteSettings
     * again. If write access is now granted, it continues to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case ACTIVITY_REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {   //  Permission granted
                    // Example: choosing "Alarm sound" on row 4 stored pendingRequestCode 3 and
                    // pendingListIndex 4, so this calls setRingtoneAfterPermission(3, 4).
                    if (pendingRequestCode != -1 && pendingListIndex != -1)
                    {
                        setRingtoneAfterPermission(pendingRequestCode, pendingListIndex);
                    }
                }
                else
                {   //  Permission denied
                    pendingRequestCode = -1;
                    pendingListIndex = -1;
                }
                break;
        }

        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes taps on the transport and indicator buttons by view id. Each action either sends an
     * intent to the service or changes local playlist and preference state.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play always hands this screen's playlist to the service first, so
                        // pressing play takes the service over even if it was playing another
                        // playlist. The track index is the playlist's current index, or 0 when
                        // there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        //  Start service in order to start playback
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        if (playlist != null)
                        {
                            intent.putExtra("net.example.quranmp3.extra.TRACK_INDEX", playlist.getCurrentIndex());
                        }
                        else
                        {
                            intent.putExtra("net.example.quranmp3.extra.TRACK_INDEX", 0);
                        }

                        intent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 0);

                        // Playback is started with startService rather than only through the
                        // binding, so playback can continue after onStop unbinds.
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop go to the service without checking which playlist it is on.
                case R.id.pause:
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                {
                    // When the service is on this playlist, it moves the track itself. Otherwise
                    // only the local selection moves and the list is redrawn, and no playback
                    // starts.
                    if (isServiceOnThisPlaylist()) {
                        final Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.next:
                {
                    {
                        // Mirrors the previous-track branch, passing MANUAL as the advance reason
                        // to the local playlist.
                        if (isServiceOnThisPlaylist()) {
                            final Intent intent = new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        } else {
                            if (playlist != null) {
                                playlist.moveToNext(Playlist.TrackAdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes
                // SEQUENTIAL. The message is shown as a toast.
                case R.id.indicator_shuffle: {
                    Playlist.PlaybackOrder order = getEffectiveShuffleMode();

                    if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // persisting each step through setRepeatMode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();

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
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved state, then either waits for the playlist
        // manager, asks it to load, or builds the playlist directly. Binding happens later, in
        // onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524926_activity_title);

        //  Show 'player' controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID the inflated controls keep the id that their own layout gives them
            // instead of taking a new one from the stub. If inflation returns null, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often. The other buttons only need a listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // --- RecyclerView setup
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its adapter's content, so RecyclerView can skip
        // relayout when items change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = ResourceUtils.getTitleRes(this);
        }

        boolean wasGettingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html". A key that differs silently restores null or false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A non-null pending item means the track-info progress dialog was open. That flag
            // later turns the playlist load's maximum age from 24 hours into 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner request that could not be shown before the activity was recreated is
            // carried over, so onCreateOptionsMenu can show it.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The auto-play index is only stored here. It runs later, once onServiceConnected or
        // refreshList has both a playlist and a service.
        if (intent != null) {
            //  Keep track of any selected track if we have to delay playback
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off for every fresh creation.
        pendingAutoPlay = false;

        // The manager is already loading or expanding, so no new request is sent and its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast will supply the playlist. Expandability
        // is recomputed only on a fresh start, because a restore reads it from the bundle.
        if (Audio524926_PlaylistManager.isLoadingOrExpanding(this)) {  //  Playlist loaded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio524926_track_types, R.array.Audio524926_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is requested now. If the menu does not exist yet, showRefreshAction
            // defers it through refreshPending.
            if (Audio524926_PlaylistManager.isExpanding(this)) {  //  Expanding playlist
                showRefreshAction();
            }
        } else {   //  No playlist loaded.
            // No manager work is running. An expandable playlist is requested from the manager;
            // otherwise a basic playlist is built right away from the track resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio524926_track_types, R.array.Audio524926_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //  Use a 24 hour maximum age unless the 'Track Info' screen is being restored
                final boolean playlistStale = !showingTrackInfo && !wasGettingTrackInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. Passing 0 instead happens when the
                // track-info dialog or its loading dialog is being restored.
                loadPlaylistIfStale(playlistStale ? 86400000L : 0L);  //  24 hours
            } else {    //  Create 'basic' playlist
                // Uses the same playlist id that expandPlaylist gives its builder. The stored
                // shuffle and repeat modes are applied before build.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio524926/playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(
                        this,
                        R.array.Audio524926_track_files,
                        R.array.Audio524926_track_titles,
                        R.array.Audio524926_track_descriptions,
                        R.array.Audio524926_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.playbackOrder = getEffectiveShuffleMode();
                tracksBuilder.repeatMode = getEffectiveRepeatMode();
                // The owner class name is stored in the playlist built here.
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }

        //  Adjust the volume keys so while the app is visible they control music stream
        //  instead of the ringer sound.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this setup call.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAds(this, layout);

        // The current screen rotation is stored in displayRotation when a default display is
        // available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 means "no toolbar colour known yet", so the colours come from the theme.
        // onToolbarSwatchReady calls this again with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Computes two tints and applies them to the control views. The primary tint goes on play,
     * pause, previous, next and the text views; the secondary tint goes on the shuffle and repeat
     * indicators.
     */
    private void applyThemeColors(int toolbarColor)
    {
        //  "Normal" color is used for clickable actions
        if (toolbarColor != -1) {
            // A non-default argument is the toolbar text colour passed from onToolbarSwatchReady,
            // and it is used as is.
            primaryColor = toolbarColor;
        } else {
            final int defaultToolbarTheme = ThemeUtils.getThemeResource(
                    this, R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                toolbarColor = ThemeUtils.getThemeColor(this, defaultToolbarTheme);
                final int toolbarTextColor = ThemeUtils.getTextColorFor(toolbarColor);
                primaryColor = toolbarTextColor;
            }
        }

        //  "Secondary" color is used for indicators
        secondaryColor = primaryColor;

        // The secondary tint starts equal to the primary tint and is replaced by a value derived
        // from the theme's toolbar colour when the theme defines one.
        final int defaultToolbarTheme = ThemeUtils.getThemeResource(
                this, R.attr.toolbar_theme);
        if (defaultToolbarTheme != 0) {
            int themeToolbarColor = ThemeUtils.getThemeColor(this, defaultToolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(themeToolbarColor, primaryColor);
        }

        // Each view is looked up by id and skipped if absent, so layouts without some of these
        // controls still work.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }


    /**
     * Ads that finish loading late go through the same setup call that onCreate makes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdHelper.setupContentAds(this, layout);
    }

    /**
     * Builds the options menu. Share is forced to show as an always-visible icon, or removed when
     * disabled. The refresh item is kept only for playlists that can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured so showRefreshAction can replace it with a spinner. A
        // spinner requested before the menu existed (refreshPending) is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument onCreateOptionsMenu overload with the inflater and
        // false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Also called for its side effects only, with the result unused, next to getEventName in
     * several action handlers.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio524926_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Parent class names come from a shared string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Saves the track-info dialog state, the status text and the playlist flags. onCreate reads
     * these back with the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // The pending item is only put when present, so a restore reads null and knows no metadata
        // fetch was in progress.
        if (pendingTrackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise the
        // key is absent, and a restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // The same field is stored under a different key name: refreshPending is saved as
        // "StartProgressWhenActionReady".
        savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    /**
     * Creates the two managed dialogs. SHOW_TRACK_INFO wraps an inflated layout that
     * onPrepareDialog fills in. GETTING_TRACK_INFO is an indeterminate progress dialog shown while
     * metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id)
        {
            case SHOW_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach the views inside the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both dismissing with OK and cancelling clear the flag, so a
                                // later recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running metadata task and removes the dialog instead of
                // only dismissing it. The next showDialog therefore builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is shown. For SHOW_TRACK_INFO it fills the fields from
        // the trackInfo* values. For GETTING_TRACK_INFO it starts the metadata fetch that later
        // calls showTrackInfo.
        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the "no title" string instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider line and text only when the value is non-empty; otherwise all
                // three are set to GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description section is last, because when it is shown the method returns
                // right after scheduling the scroll restore.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        //  Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because the new text has not been laid out yet.
                        // Scrolling immediately could clamp to the old content height and lose the
                        // saved offset.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GETTING_TRACK_INFO) {
            // Chooses a fetcher by item kind: live streams use the stream-metadata task, bundled
            // assets are read through an asset file descriptor, and anything else uses the remote
            // task. Each one calls showTrackInfo when done.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live item whose uri equals lastBadHtml skips the network request and shows
                // empty metadata straight away.
                if (item.type.isLive()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void trackInfoReady(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void trackInfoReady(TrackMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };

                // Assets are opened on this thread and only the descriptor is handed to the task.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither live nor an asset goes to the remote task with its uri.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch. The removal is posted so it runs
            // after the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each menu item's id is the playlist row position and its group id selects the action;
        // onCreateItemContextMenu builds items this way. An id of -1 goes straight to super.
        int listIndex = item.getItemId();

        if (listIndex != -1) {
            AudioItem ai = null;

            switch (item.getGroupId()) {
                // Setting a sound takes two steps: system-settings write access first (this
                // branch), then the storage permission in setRingtoneAfterPermission.
                case 1:     //  Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(PERMISSION_REQ_CODE_RINGTONE, listIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSION_REQ_CODE_RINGTONE, listIndex);
                        }
                    }
                    break;

                case 2:     //  Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(PERMISSION_REQ_CODE_NOTIFICATION_SOUND, listIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSION_REQ_CODE_NOTIFICATION_SOUND, listIndex);
                        }
                    }
                    break;

                case 3:     //  Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneAfterPermission(PERMISSION_REQ_CODE_ALARM_SOUND, listIndex);
                        } else {
                            requestWriteSettingsThenSet(PERMISSION_REQ_CODE_ALARM_SOUND, listIndex);
                        }
                    }
                    break;

                // Shares a text line describing the chosen row. Failures to find the playlist or
                // row are reported with a toast, and no share is started.
                case 4:     //  Share
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(listIndex);
                            if (selectedItem != null) {
                                // describeTrack already wraps its text in the "listening to"
                                // string. The fallback below uses the screen title instead.
                                String listening_to_info = describeTrack(selectedItem);

                                if (listening_to_info.length() == 0)
                                {
                                    listening_to_info = getString(R.string.listening_to, ResourceUtils.getTitle(this, fallbackTitleRes));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to_info);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stores the row's item and shows the progress dialog. onPrepareDialog then starts
                // the metadata fetch for this item.
                case 6: {   //  Track info
                    if (playlist != null) {
                        ai = playlist.getItem(listIndex);

                        if(ai != null) {
                            pendingTrackInfoItem = ai;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                // Applies only to remote, non-live items. It builds a play intent for this row and
                // wraps it in a PendingIntent, so the cache service can start playback once the
                // download finishes.
                case 11:    //  Download, then play
                    if (playlist != null) {
                        ai = playlist.getItem(listIndex);
                        if ((ai != null) &&
                                ai.isRemote() &&
                                !ai.type.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator. Equal
                            // intents with the same code would otherwise be merged into one
                            // PendingIntent and overwrite earlier downloads' extras.
                            final int cacheId = IdGenerator.next();

                            PendingIntent autoplayIntent = null;
                            final String title = ai.title;

                            final Intent intent = new Intent("net.example.quranmp3.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("net.example.quranmp3.extra.TRACK_INDEX", listIndex);
                            intent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                intent.putExtra("net.example.quranmp3.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("net.example.quranmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio524926_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.example.quranmp3.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that asks the playlist
                            // manager to load the saved playlist file.
                            final Intent loadIntent = Audio524926_PlaylistManager.createLoadIntent(this,
                                    "Audio524926_playlist.json");
                            intent.putExtra("net.example.quranmp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            autoplayIntent = PendingIntent.getService(this, cacheId, intent, 0);

                            if (autoplayIntent != null) {
                                // When the cache service is bound, the download is queued
                                // directly. Otherwise the service is started with the same uri,
                                // autoplay flag and PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(ai.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent enqueueIntent = new Intent("net.example.quranmp3.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    enqueueIntent.putExtra("net.example.quranmp3.extra.FROM_URI", ai.uri);
                                    enqueueIntent.putExtra("net.example.quranmp3.extra.AUTOPLAY", true);
                                    enqueueIntent.putExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(enqueueIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same remote, non-live check as above, but with no playback afterwards.
                case 12:    //  Download only
                    if (playlist != null) {
                        ai = playlist.getItem(listIndex);
                        if (ai != null && ai.isRemote() && !ai.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(ai.uri, false);
                            } else {
                                final Intent intent = new Intent(
                                        "net.example.quranmp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("net.example.quranmp3.extra.FROM_URI", ai.uri);
                                intent.putExtra("net.example.quranmp3.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancels the row's download. This action needs a bound cache service and does
                // nothing without one.
                case 13:    //  Clear cache
                    if (playlist != null && audioCacheService != null) {
                        ai = playlist.getItem(listIndex);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                // Both group ids play the row, through the same path as tapping it.
                case 14:
                case 15:    //  Play
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is using. Any other row is ignored.
                case 16:    //  Pause the current track
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.isSamePlaylist(audioService.currentPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);

                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:    //  Stop the current track
                    if (audioService != null &&
                            playlist != null) {
                        if (playlist.isSamePlaylist(audioService.currentPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the row's saved playback progress to 0. If the row is the service's
                // current track, playback also seeks to the start. The list is redrawn only when
                // something was reset.
                case 18:    //  Clear bookmark
                    if (audioService != null &&
                            playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.currentPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 0;
                            audioService.setCacheEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(listIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(listIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:    //  Delete download
                    if (playlist != null) {
                        ai = playlist.getItem(listIndex);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(ai.uri);
                            } else {
                                final Intent clearIntent = new Intent("net.example.quranmp3.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                clearIntent.putExtra("net.example.quranmp3.extra.FROM_URI", ai.uri);
                                startService(clearIntent);
                            }
                        }
                    }
                    break;

                // Group ids not handled above, and item id -1, go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Delegates to the shared static navigation helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and playlist state are saved on every pause, so they survive the
        // process being killed while in the background.
        saveListPosition();

        // Cleared on each pause and set again by onRetainCustomNonConfigurationInstance.
        configurationChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The swatch colour becomes the controls' background. The text colour then retints the
     * controls through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the activity is being recreated for a configuration change. The base class still
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles options-menu actions. result false lets the base class handle the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            // Always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position is saved before the playlist is rebuilt, so refreshList can
            // scroll back to it after the new playlist arrives.
            case R.id.refresh:  //  Expand playlist.
            {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // The shuffle choices change the mode without a toast, then set result false so the
            // base class also receives the item.
            case R.id.shuffle_mode_off:
                {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SEQUENTIAL;
                    setShuffleMode(order, null);
                }
                result = false;
                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.PlaybackOrder order = Playlist.PlaybackOrder.SHUFFLE;
                    setShuffleMode(order, null);
                }
                result = false;
                break;

            // The repeat choices work only when a playlist exists; otherwise the item goes to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    result = false;
                }
                break;


            // Prefers the service's now-playing text and, when allowed, the current item's uri.
            // Without a prepared service it describes the local current track, and with neither it
            // falls back to the screen title.
            case R.id.share:
            {
                String listening_to_info = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listening_to_info = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.shouldShareUri()) {
                        if (listening_to_info.length() > 0) {
                            listening_to_info += " ";
                        }
                        listening_to_info += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Only when the service is missing or not prepared and the playlist has a
                    // current index.
                    listening_to_info = describeTrack(playlist.getCurrentItem());
                }

                // This fallback covers a prepared service whose now-playing text is empty or
                // equals the "no track" string.
                if (listening_to_info.length() == 0)
                {
                    listening_to_info = getString(R.string.listening_to, ResourceUtils.getTitle(this, fallbackTitleRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to_info);
                startActivity(shareIntent);
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                result = false;
                break;
        }

        // The base class sees the item only when this method left result false.
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Marks the checked radio entries in the shuffle and repeat sub-menus from the effective modes
     * before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mainItem = menu.findItem(R.id.shuffle_mode);
        if (mainItem != null) {
            SubMenu subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder order = getEffectiveShuffleMode();
                MenuItem item = subMenu.findItem(
                        (order == Playlist.PlaybackOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null) {
            SubMenu subMenu = mainItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF and any mode not listed below both check repeat_mode_off.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps each storage-permission request code to a RingtoneManager type and applies it to the
     * row saved in pendingListIndex. A denied or empty result applies nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQ_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingListIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQ_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingListIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQ_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingListIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to super, so a
        // stale row is never applied later.
        pendingRequestCode = -1;
        pendingListIndex = -1;
    }

    /**
     * Only playlists that can be expanded react to a restart. EXPANDED rebuilds the playlist
     * again, and SAVED reloads it if the file is at least 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio524926_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //  Load playlist if stale (24 hrs or more since last expand)
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Binds the audio service and registers the three local receivers. onStop undoes all of these,
     * so the two methods must stay paired.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // This preference value is read here, while the service extras built in this class use 0.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        //  Bind to Audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService returns, so a second onStart before the connection arrives
            // does not bind again.
            serviceBinding = true;
            final Intent bindIntent = new Intent("net.example.quranmp3.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("net.example.quranmp3.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives in
            // audioServiceConnection.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //  Register to handle broadcasts from Audio service
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver handles each one.
            final IntentFilter filter = new IntentFilter("net.example.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.example.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("net.example.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("net.example.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        //  Register to handle broadcasts from set-ringtone service
        if (setRingtoneReceiver == null)
        {
            // Broadcasts sent after SetRingtoneService finishes or fails.
            final IntentFilter filter = new IntentFilter("net.example.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.example.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //  Register to handle broadcasts from playlist manager service
        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
            // playlist, and PLAYLIST_NOT_LOADED triggers an expand.
            final IntentFilter filter = new IntentFilter("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever audioService currently holds, which may
        // still be null until the binding completes.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding it, so two
        // writes to the same file do not overlap.
        if (playlistExpandable && !Audio524926_PlaylistManager.isSavingOrExpanding(this)) {
            //  Save the playlist unless the playlist manager is busy with it
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the binding finished or is still pending. Both flags are then cleared,
        // so the next onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes updateControls and setTrackTitle look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is removed; an expansion still running will report through the next
        // registered receiver.
        hideRefreshAction();
    }

    /**
     * Cancels any running metadata fetch, so its callback does not show a dialog for a destroyed
     * activity.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Click handler for RecyclerView item.
     * @param position position of item in playlist.
     */
    @Override
    public final void onItemClick(int position) {
        //  Start playing track at the click position
        if (position < 0) {
            // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
            return;
        }

        // Same path as the context menu's play action.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu handler for RecyclerView item.
     * @param contextMenu the menu to be created
     * @param position position of item in playlist
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Adds entries only for a valid row. Each entry's group id matches a case in
        // onContextItemSelected, and its item id is the row position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                contextMenu.setHeaderTitle(ai.title);

                //  Add elements to the context menu
                if (ai != null) {
                    // The track-info entry appears only when the row has an item. A null item
                    // instead gets the generic menu title.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is also hidden on devices without a phone radio, matching the
            // check in startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text for an item: the title, then any artist, album and year in
     * parentheses, then the uri when the item allows sharing it. An untitled item uses its uri
     * alone, and a null item gives an empty description.
     */
    private String describeTrack(AudioItem ti) {
        String description = "";

        if (ti != null) {
            if (ti.title != null && ti.title.length() > 0) {
                description = ti.title;
                //  Include album/artist information if available
                final String artist = ti.artist;
                final String album = ti.album;
                final String year = ti.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                // Example: title "T", artist "A", no album and year "Y" gives "T (A, Y)". Only an
                // album gives "T (B)", and none of the three adds no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (ti.shouldShareUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += ti.uri;
                }
            } else if (ti.uri != null && ti.uri.length() > 0) {
                //  Use URL as fallback
                description = ti.uri;
            }
        }

        // The result is always wrapped in the "listening to" string, even when the description is
        // empty.
        return getString(R.string.listening_to, description);
    }


    /**
     * Turns playback broadcasts into UI updates. Broadcasts about another playlist are dropped
     * first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored while the service is on another playlist, or while the
            // service or playlist is null, so another screen's playback never moves these
            // controls.
            final String action = intent.getAction();

            //  Ignore updates while the service is playing a different playlist
            if (!isServiceOnThisPlaylist()) {
                return;
            }

            if ("net.example.quranmp3.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateStr = intent.getStringExtra("net.example.quranmp3.extra.STATE");
                intent.getIntExtra("net.example.quranmp3.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // null or an unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Paused keeps the position showing but blinks it and shows the play button.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;

                    // Playing refreshes the controls, which also restarts the once-a-second
                    // position polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Preparing shows the pause button and resets the position to 0:00 before the
                    // new track starts reporting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared unless it already shows the "no track" string.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows show playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.example.quranmp3.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are skipped while no seek bar is cached, for example after
                // onStop and before updateControls runs.
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("net.example.quranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.example.quranmp3.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.example.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the "no track" string. Non-empty text is
                // blanked when the service has stopped and the title is not already "no track".
                String nowPlaying = intent.getStringExtra("net.example.quranmp3.extra.NOW_PLAYING_TEXT");

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    //  Clear the text when playback has stopped
                    if (audioService != null && audioService.playerState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("net.example.quranmp3.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra(
                        "net.example.quranmp3.extra.ERROR_MESSAGE");

                // Service errors replace the track title; an error without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"net.example.quranmp3.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.example.quranmp3.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results to this screen and, when allowed, to the audio service. It
     * also switches the refresh spinner off when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Starts true and stays true only when the service exists and either has no playlist
            // or is on this same playlist.
            boolean updateService = true;

            if ("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Example: a service playing another screen's playlist sets updateService false,
                // so loading here does not take over its playback.
                if (audioService == null ||
                        audioService.currentPlaylist() != null && !audioService.currentPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // The modes are read before `playlist` is replaced. Stored preferences therefore
                // win over whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio524926_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // Keeps the service's current track selected in the new playlist when the
                    // service is on it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    // A service paused on the new playlist makes the time text blink, as in
                    // onServiceConnected.
                    if (audioService != null && isServiceOnThisPlaylist()
                            && audioService.playerState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so it is rebuilt from resources. The manager's
            // save-after-expanding flag writes it out.
            if ("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same handling as PLAYLIST_LOADED without the save, and the spinner is then hidden.
            if ("net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null ||
                        audioService.currentPlaylist() != null && !audioService.currentPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio524926_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts reach the status check, and of their statuses only
            // ERROR_EXPANDING hides the spinner.
            if (!"net.example.quranmp3.Audio524926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.example.quranmp3.Audio524926.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.example.quranmp3.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Selects a track and starts it on the service. The item is read from the adapter, so without
     * an adapter or an item at that index nothing plays.
     */
    private void playTrack(final int index)
    {
        if (playlist != null) {
            // The index is set on the playlist before the service receives it, so the service sees
            // the new current track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem ai = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setCacheEnabled(false);

                //  Start service in order to start playback
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("net.example.quranmp3.extra.TRACK_INDEX", index);

                // Started rather than only bound, so playback continues after onStop unbinds.
                startService(intent);

                // Cleared so setTrackTitle looks the view up again.
                trackTitleView = null;
                // If the binding was lost, the play intent is reused to bind again.
                // onServiceConnected will then refresh the controls.
                if (!serviceBound) {
                    //  Not bound... bind to start playback
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Stores the text even when no title view exists, so it is still saved in onSaveInstanceState
     * and re-applied by onCreate.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is found once and cached. stopBlinking and the blink runnable rely on this cache
     * being filled.
     */
    private void setCurrentTimeText(final String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The broadcasts
     * PLAYLIST_EXPANDED or ERROR end the spinner shown at the end.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.example.quranmp3.Audio524926.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524926_PlaylistManager.class);

        // An empty playlist with the fixed id and current modes is registered with the manager
        // first, so the manager has the playlist before the expand intent arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio524926/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio524926_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524926_track_files);
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524926_track_titles);
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524926_track_descriptions);
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524926_track_types);
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.FILENAME", "Audio524926_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that LOAD and SAVE use.
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shown right away, or deferred until the menu exists.
        showRefreshAction();
    }

    /**
     * Saves the first fully visible row (or 0 when none is), the playlist's state name and its
     * current index into this activity's private preferences.
     */
    private void saveListPosition()
    {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition; a missing value gives row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences lastState = getPreferences(Context.MODE_PRIVATE);
        if (lastState != null) {
            final int listIndex = lastState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Puts the current playlist into the adapter (creating the adapter on first use), restores the
     * scroll, then performs any waiting auto-play.
     */
    private void refreshList()
    {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context-menu
        // listener. Later calls only swap the playlist.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524926);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //  Scroll to previous position
        restoreListPosition();

        // Auto-play needs both a playlist and a service. Without the service, onServiceConnected
        // performs it later.
        if (playlist != null && audioService != null) {
            //  Play selected track (if we're not already playing it)
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.currentPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist.
                // Example: paused on this same playlist, so nothing starts and the paused track
                // keeps its place.
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isActive)) {
                    //  No track is playing (or paused and playing a different track)
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so the request is used up once.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isActive = playlist.isSamePlaylist(audioService.currentPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isActive)) {
                    //  No track is playing (or paused and playing a different track)
                    playTrack(0);
                }
            } else {
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Returns null only when no preferences object is available. A missing key yields SEQUENTIAL,
     * because the default is passed to getString.
     */
    private Playlist.PlaybackOrder getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String val = prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name());
            return Playlist.PlaybackOrder.valueOf(val);
        }

        return null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String val = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(val);
        }

        return null;
    }

    /**
     * Order of precedence: the stored preference, then the activity's playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getEffectiveShuffleMode() {
        Playlist.PlaybackOrder order = getSavedShuffleMode();

        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.playbackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Same precedence as the shuffle mode, with OFF as the last fallback.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The manager decides from maxAge, in milliseconds, whether the saved file is fresh enough.
     * Its result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAge) {
        //  Request latest iteration of the playlist
        final Intent intent = new Intent("net.example.quranmp3.Audio524926.PlaylistManager.action.LOAD", null,
                Audio524926.this, Audio524926_PlaylistManager.class);
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.FILENAME", "Audio524926_playlist.json");
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * True only when the service and playlist both exist and the service is playing this playlist.
     * Most UI updates are gated on this.
     */
    private boolean isServiceOnThisPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.currentPlaylist()));
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist, the new playlist is handed over directly. A service on a
        // different playlist keeps it: the early return below skips setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.currentPlaylist();
            if (servicePlaylist != null) {
                Playlist.initialize();
                // This compares against the `playlist` field; callers pass that same field. When
                // the two are equal, no track index is recomputed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if its item is the one the
                    // service is actually playing. Otherwise the playing item is searched for in
                    // the new playlist by item, then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Example: the service plays item X, shown at index 3 in the old list;
                            // the new list has X at 5, so index 5 becomes current. If X is
                            // missing, the index stays -1 and no index is set.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so its rows show the
                // same state.
                newPlaylist.playerState = audioService.playerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies a playback order to the activity's playlist and the service's playlist, updates the
     * indicator, stores the choice and shows an optional toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, final String printMsg)
    {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // A service playlist already in the same shuffle order as the activity's is not shuffled
        // again. With no local playlist, it is always reshuffled.
        Playlist ps = (audioService != null) ? audioService.currentPlaylist() : null;
        if (ps != null) {
            ps.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!ps.hasSameShuffleOrder(playlist)) {
                        ps.shuffle();
                    }
                } else {
                    ps.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        // Stored as the enum name, which getSavedShuffleMode reads back with valueOf.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        //  Use Toast to show that shuffle mode has been changed
        if (printMsg != null &&
                printMsg.length() > 0) {
            // Menu paths pass null and get no toast. The indicator buttons pass a message.
            showToast(printMsg);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service, then the local playlist, then the
     * indicator, the preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               final String printMsg)
    {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        //  Use Toast to show that repeat mode has been changed
        if (printMsg != null &&
                printMsg.length() > 0) {
            showToast(printMsg);
        }
    }

    private SharedPreferences getAppPreferences() {
        // One preference file for the activity holds both mode keys.
        return this.getSharedPreferences(
                "net.example.quranmp3.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Second step of setting a sound: records the request, then either asks for storage permission
     * or, if it is already granted, starts SetRingtoneService.
     */
    private void setRingtoneAfterPermission(final int requestCode, final int listIndex)
    {
        pendingRequestCode = requestCode;
        pendingListIndex = listIndex;

        // Without the permission, the request continues in onRequestPermissionsResult using
        // pendingRequestCode and pendingListIndex.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {   //  Permission not granted
            // The explanation dialog is shown first when the system advises it. Declining or
            // cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { //  Should we show an explanation?
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio524926.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingListIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlgInterface) {
                                pendingRequestCode = -1;
                                pendingListIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {    //  Permission already granted
            // With the permission already present, each request code maps straight to its
            // RingtoneManager type and the pending request is cleared.
            switch (requestCode) {
                case PERMISSION_REQ_CODE_ALARM_SOUND:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_ALARM);
                    break;

                case PERMISSION_REQ_CODE_NOTIFICATION_SOUND:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQ_CODE_RINGTONE:
                    startSetRingtoneService(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            pendingRequestCode = -1;
            pendingListIndex = -1;
        }
    }

    /**
     * OFF and any mode not listed use the plain repeat icon with the secondary tint. ONE_TRACK
     * uses the single-repeat icon and ALL_TRACKS the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL (and any mode not listed) resets the shuffle icon with the secondary tint.
     * SHUFFLE only switches to the primary tint, leaving the current drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode)
    {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the row is valid,
     * that the item is not a live stream, and, for ringtones only, that the device has telephony.
     * Each failed check shows its own toast.
     */
    private void startSetRingtoneService(final int listIndex,
                                         final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ti = null;
                if (playlist.isValidIndex(listIndex)) {
                    ti = playlist.getItem(listIndex);
                }
                if (ti != null) {
                    if (!ti.type.isLive()) {
                        //  Start background service
                        if (hasTelephony() ||
                                type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, its folder and the sound type are passed as extras. The
                            // service reports back through the broadcasts registered for
                            // SetRingtoneReceiver.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.example.quranmp3.SetRingtoneService.AUDIO_ITEM", ti);
                            intent.putExtra("net.example.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.example.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        //  Cannot set live streams as ringtone
                        final String streamName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        streamName), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            //  Unable to set ringtone because media is not loaded
            //  (or is being unloaded).  Display an error message.
            final String streamName = getRingtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            streamName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws, so callers must pass
     * one of these three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A single Toast is reused, so repeated toggles replace the visible text instead of queueing
     * several toasts.
     */
    private void showToast(final String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install time, so it is treated
        // as held.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    /**
     * First step of setting a sound: saves the request, asks the user, and opens the system
     * write-settings page for this package. onActivityResult continues from there.
     */
    private void requestWriteSettingsThenSet(final int requestCode,
                                             final int listIndex) {
        pendingRequestCode = requestCode;
        pendingListIndex = listIndex;

        final String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // The result comes back to onActivityResult with
                            // ACTIVITY_REQ_CODE_WRITE_SETTINGS.
                            startActivityForResult(intent, ACTIVITY_REQ_CODE_WRITE_SETTINGS);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingListIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dlgInterface)
                {
                    pendingRequestCode = -1;
                    pendingListIndex = -1;
                }
            });
    }

    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, such as on
        // Wi-Fi-only tablets, returns false.
        return (mgr == null ||
                mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or with an empty name. Otherwise the file path comes
        // from the cache service and is checked on disk.
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist that brings cache records into line with files on disk and
     * with live playback. It returns whether any record changed, so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio524926 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... ignored) {
            boolean changed = false;

            // Needs both a playlist and a bound cache service. The loops below stop early once the
            // task is cancelled.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File checks run only on Wi-Fi. On other networks every check counts as failed,
                // and queued downloads run only with a connection.
                boolean allowCache = ConnectivityUtils.isWifi();
                boolean syncQueued = ConnectivityUtils.isConnected();

                if (activity.audioService != null) {
                    Playlist ps = activity.audioService.currentPlaylist();

                    // When the service is on another playlist, an empty item is used as the
                    // current track, so no row matches as playing.
                    final boolean isPlayingThis = activity.playlist.isSamePlaylist(ps);
                    AudioItem currTrack = (isPlayingThis ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int plCount = activity.playlist.size();
                    for (int plPosition = 0;
                         plPosition < plCount && !this.isCancelled();
                         plPosition++) {
                        AudioItem ai = activity.playlist.getItem(plPosition);
                        if (ai != null) {
                            String uri = ai.uri;

                            final boolean isPlaying = (ai.isSameTrack(currTrack));

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                // A locked (protected) record whose file cannot be confirmed loses
                                // its protection.
                                if (ci.locked) {
                                    //  Validate existence of file
                                    boolean done = false;
                                    if (!done && allowCache) {
                                        done = activity.cachedFileExists(ci.filePath);
                                    }
                                    if (!done) {
                                        activity.audioCacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    //  Validate existence of file
                                    boolean done = false;

                                    if (!done && allowCache) {
                                        done = activity.cachedFileExists(ci.filePath);
                                    }
                                    // A downloaded record whose file exists becomes protected;
                                    // otherwise its status returns to NONE.
                                    if (done) {
                                        activity.audioCacheService.setProtected(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = ci.status;

                                // Queued remote, non-live items start downloading while connected.
                                if (syncQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (ai.isRemote() && !ai.type.isLive()) {
                                        //  Download and cache this file
                                        activity.audioCacheService.downloadFile(ai.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    //  Make sure that it is currently playing
                                    if (!isPlayingThis || !isPlaying) {
                                        // A record marked playing or streaming that is not the
                                        // service's current track is reset to STOPPED.
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is set to STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if (isPlayingThis && isPlaying) {
                                //  Make sure status is updated to match playing state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file and protection checks run.
                    int plCount = activity.playlist.size();
                    for (int plPosition = 0;
                         plPosition < plCount && !this.isCancelled();
                         plPosition++) {
                        AudioItem ai = activity.playlist.getItem(plPosition);
                        if (ai != null) {
                            String uri = ai.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);

                                if (ci.locked) {
                                    //  Validate existence of file
                                    boolean done = false;
                                    if (!done && allowCache) {
                                        done = activity.cachedFileExists(ci.filePath);
                                    }
                                    if (!done) {
                                        activity.audioCacheService.setProtected(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    //  Validate existence of file
                                    boolean done = false;

                                    if (!done && allowCache) {
                                        done = activity.cachedFileExists(ci.filePath);
                                    }
                                    if (done) {
                                        activity.audioCacheService.setProtected(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only after a completed pass that changed something.
            if (!isCancelled() && changed) {
                //  Update adapter with our changes
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or unmounted storage returns false.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Replaces the refresh item with a progress view. Before the menu exists it sets
     * refreshPending, so onCreateOptionsMenu can apply it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshPending = false;
    }

    /**
     * Resyncs the seek bar, times, title and buttons with the service. It needs a seek bar in the
     * layout and does nothing without one.
     */
    private void updateControls()
    {
        // The seek bar is looked up on every call, which also refills the field after onStop
        // cleared it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The service controls are live only while it plays this playlist. In every other case
            // they are reset to defaults.
            if (audioService != null && isServiceOnThisPlaylist())
            {
                seekBar.setEnabled(true);

                //  Update progress (which updates cursor in seekbar, etc.)
                if (audioService.isPrepared()) {
                    // The seek bar's range is the track duration, so progress and positions share
                    // one unit.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is shown only when no title is showing yet or it shows
                    // the "no track" string, so a displayed error text is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    //  Set current time
                    int currPos = audioService.getCurrentPosition();
                    // -1 means an unknown position, shown as 0:00, and the total time uses the
                    // same rule.
                    if (currPos != -1) {
                        seekBar.setProgress(currPos);
                        setCurrentTimeText(TimeFormatter.format(currPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    //  Set total time
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    //  Schedule position updates every second (if player is active)
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling in progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service not yet prepared shows position 0.
                    seekBar.setProgress(0);
                }

                //  Allow user to seek to new time
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only on this playlist, so setProgress
                                // calls made by the code do not loop back into seekTo.
                                if (fromUser &&
                                        audioService != null) {    //  User changed position... update controls

                                    if (isServiceOnThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar sb) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar sb) {
                            }
                        });

                // Play and pause visibility follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {    //  Not serving this playlist

                //  Not playing a track.  Reset state and controls to default values.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                //  Force current/total time to be reset
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Resets the title to the "no track" string, which updateControls and the receiver
                // later treat as "nothing shown".
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redraws the rows so none still shows playback state.
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopBlinking() {
        // Skipped while the time view has not been looked up yet, which setCurrentTimeText does on
        // first use.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only when playback is active on this playlist. In every other case play
        // is shown, so exactly one of the two is visible when both exist.
        final boolean isSamePlaylist = (isPlaying && isServiceOnThisPlaylist());

        if (isSamePlaylist) {
            //  We are playing the current track
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
        } else {
            //  We are paused or playing a different track.
            //  Show play button.
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isSamePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to write `playlist` to the shared playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.example.quranmp3.Audio524926.PlaylistManager.action.SAVE", null,
                Audio524926.this, Audio524926_PlaylistManager.class);
        intent.putExtra("net.example.quranmp3.PlaylistManager.extra.FILENAME", "Audio524926_playlist.json");
        // Set before startService, so the manager reads this playlist when it handles the SAVE
        // intent.
        Audio524926_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;
    /**
     * Scroll offset of the track-info dialog. It is reset to 0 for each new dialog and restored
     * after rotation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Non-null means the progress dialog is active, and it
     * is saved so the fetch can resume after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Set false in onCreate and after any auto-play has run.
     */
    private boolean pendingAutoPlay;
    /**
     * Running metadata fetch. It is cancelled from the progress dialog's cancel handler and from
     * onDestroy, and cleared by showTrackInfo.
     */
    MetadataTask trackInfoTask;
    /**
     * A live item whose uri equals this value skips the metadata request. It is saved across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * True while the track-info dialog is open. onPrepareDialog fills the dialog only when it is
     * set.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Ids for the managed dialogs, shown with showDialog and removed with removeDialog.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Whether the menu keeps the refresh item. It is set in onCreate for playlists that can be
     * expanded and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Static, so every instance of this screen shares one navigation helper.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {

        // The same click listener serves both buttons and tells them apart by the button id.
        // Cancelling runs the separate cancel listener.
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    private boolean differsFromLastHtml(final String html) {
        // A null uri gives false, so a live item without a uri goes straight to empty metadata.
        boolean result = (html != null && !html.equals(lastBadHtml));

        return result;
    }

    /**
     * Ends a metadata fetch. It clears the task state at once, then on the main thread swaps the
     * progress dialog for the filled-in track-info dialog.
     */
    private void showTrackInfo(final AudioItem ai,
                               final TrackMetadata metadata) {
        // Cleared before the UI work, so onSaveInstanceState no longer records a fetch in
        // progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removed rather than dismissed, so the next fetch gets a newly created
                    // progress dialog.
                    removeDialog(GETTING_TRACK_INFO);

                    // The metadata is compared by reference with TrackMetadata.empty(). Only a
                    // different object adds the stream title and the stream-info block.
                    if (metadata != null &&
                            metadata != TrackMetadata.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");

                        //  Title (including any information from shoutcast metadata)
                        trackInfoTitle = ai.title;
                        // Example: title "Radio" and stream title "Song" give "Radio", a blank
                        // line, then "Song".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + metadata.getStreamTitle();
                        }

                        //  Shoutcast metadata (status/listeners, etc.)
                        String str = getString(metadata.serverStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator;

                        // The stream-info block has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        str += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineSeparator;

                        str += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSeparator;

                        str += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSeparator;

                        str += getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        trackInfoShoutcast = str;
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }

                    // These are always empty here, so onPrepareDialog hides the artist, album and
                    // year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;

                    // A new dialog opens at the top, unlike one restored after rotation.
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the content only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);

                    differsFromLastHtml(ai.uri);
                }
            });
        }
    }
}
