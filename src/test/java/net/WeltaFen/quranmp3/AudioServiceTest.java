/*
 * Drives one bound AudioService through start commands such as PLAY, PAUSE, NEXT and STOP,
 * checking its state, its playlist and the local broadcasts it sends, recorded in order as
 * strings. Robolectric's shadow media player simulates playback: each track is registered with a
 * 1000 ms duration, and advancing the main looper by that much completes it. The cache test binds
 * a real AudioCacheService for the player to consult, and the last test hands playlists in through
 * the service's static hooks.
 */
package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, broadcast and extra name.
     */
    private static final String P = "net.example.quranmp3.";
    /**
     * Length in ms of every registered track; completeTrack idles exactly this long.
     */
    private static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each broadcast as "ACTION" or "STATE_CHANGED:state". */
    private final List<String> events = new ArrayList<>();
    private String lastError;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private MediaPlayer lastPlayer;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the prefix, so "….broadcast.STATE_CHANGED" becomes "STATE_CHANGED", then
            // "STATE_CHANGED:Playing" with the state added.
            String action = intent.getAction().substring((P + "broadcast.").length());
            if (action.equals("STATE_CHANGED")) {
                action += ":" + intent.getStringExtra(P + "extra.STATE");
            } else if (action.equals("ERROR")) {
                // An ERROR keeps its message for the assertions.
                lastError = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            events.add(action);
        }
    };

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Keeps the newest MediaPlayer the service creates, so tests can read its data source or
        // fire its error listener.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);

        //  Bound as the activities bind it
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Created then bound, as the screens bind it; tearDown destroys it.
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A playlist of four remote tracks whose media the host knows. */
    private Playlist playlist(String id) {
        String[] files = new String[4];
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) {
            // URIs such as BASE + "audio/a0.wav" through "a3.wav"; a distinct id per test keeps
            // the registrations apart.
            files[i] = StubServer.BASE + "audio/" + id + i + ".wav";
            titles[i] = "Track " + i;
            // Each track lasts DURATION and has no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Recitations");
        // The owner class is what the notification's open intent targets; the first test checks
        // it.
        builder.ownerClassName = Audio524926.class.getName();
        return builder.addTracks(files, titles, titles, new String[]{"file", "file", "file", "file"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        // -2 means no TRACK_INDEX extra at all, leaving -1 usable as an index value.
        if (trackIndex != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // The idle runs posted callbacks and broadcasts before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start, play track 1, pause, play, next, stop. */
    @Test
    public void playPauseResumeNextStop() {
        Playlist playlist = playlist("a");
        service.setPlaylist(playlist);

        send("PLAY", 1);
        // A fresh track gives four broadcasts in this order: text, track, Preparing, Playing.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // The foreground notification's content intent opens the playlist's owner screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio524926.class.getName(), open.getComponent().getClassName());

        events.clear();
        send("PAUSE", -2);
        // Resuming with PLAY at the current index gives just two state changes and no track
        // change.
        send("PLAY", playlist.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events);

        events.clear();
        // Next moves the index from 1 to 2 and prepares the new track with the same four
        // broadcasts.
        send("NEXT", -2);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);

        events.clear();
        send("STOP", -2);
        // Stop sends one state change and leaves the foreground.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The track after a completed one: repeat one, repeat all, repeat off and shuffle. */
    @Test
    public void completionFollowsRepeatAndShuffle() {
        Playlist playlist = playlist("b");
        service.setPlaylist(playlist);

        // ONE_TRACK: when track 1 completes, it plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        completeTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: the last track, 3, wraps to 0.
        send("PLAY", 3);
        completeTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // OFF: when track 3 completes, the service stops and the index becomes -1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 3);
        completeTrack();
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());

        //  A track whose shuffled successor is not the next in the list
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        int start = -1;
        int expected = -1;
        // Asks the playlist itself for each index's successor under the current shuffle until one
        // is neither -1 nor i + 1, so the check below can't pass by list order; it reshuffles when
        // no index qualifies.
        while (start == -1) {
            playlist.shuffle();
            for (int i = 0; i < 4 && start == -1; i++) {
                playlist.setCurrentIndex(i);
                playlist.moveToNext(Playlist.TrackAdvanceReason.COMPLETED);
                expected = playlist.getCurrentIndex();
                start = expected != -1 && expected != i + 1 ? i : -1;
            }
        }
        // PLAY sets the index to start, so the moveToNext calls above don't change where playback
        // begins.
        send("PLAY", start);
        completeTrack();
        assertSame(playlist.getItem(expected), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    private void completeTrack() {
        // 1000 ms of looper time brings the shadow player to the end of the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /** A track the player can't prepare, or can't open, gives ERROR and stops. */
    @Test
    public void failingTrackGivesError() throws Exception {
        Playlist playlist = playlist("c");
        service.setPlaylist(playlist);
        // A negative preparation delay keeps the shadow player from ever finishing prepare, so the
        // test fires the error listener itself.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(0).uri),
                new ShadowMediaPlayer.MediaInfo(DURATION, -1));

        send("PLAY", 0);
        shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        // Skips the first three events (text, track, Preparing); the error must bring Stopped
        // before ERROR.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR"), events.subList(3, events.size()));
        assertEquals("Unable to play Track 0", lastError);
        assertTrue(service.isStopped());

        lastError = null;
        // Here setDataSource throws for track 1, which gives the same message with no player
        // error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("gone"));
        send("PLAY", 1);
        assertEquals("Unable to play Track 1", lastError);
        assertTrue(service.isStopped());
    }

    /** With the cache on, a cached track plays from its file, others stream; the cache follows. */
    @Test
    public void cachedTrackPlaysFromItsFileAndCacheFollowsThePlayer() throws Exception {
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService cache = cacheController.get();
        // Mapping the cache's component to this instance's binder makes the player's bindService
        // reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(new Intent(app, AudioCacheService.class)));
        Playlist playlist = playlist("e");
        String cached = playlist.getItem(0).uri;
        String remote = playlist.getItem(1).uri;
        // A temp file is recorded as track 0's cached copy and registered with the shadow player.
        File file = File.createTempFile("track", ".wav");
        cache.setStatus(cached, CacheItem.CacheStatus.DOWNLOADED);
        cache.getItem(cached).filePath = file.getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service.setPlaylist(playlist);
        service.setCacheEnabled(true);
        // The idle lets the bind that enabling the cache started complete.
        shadowOf(Looper.getMainLooper()).idle();

        send("PLAY", 0);
        // The cached track's data source is the file path, not its URI.
        assertEquals(DataSource.toDataSource(file.getAbsolutePath()), shadowOf(lastPlayer).getDataSource());
        assertFalse(service.isStreaming());
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus(cached));
        // 400 ms of play; pausing records 400 as the item's progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send("PAUSE", -2);
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(cached));
        assertEquals(400, cache.getProgress(cached));

        // Switching to the remote track marks the cached one STOPPED and streams track 1.
        send("PLAY", 1);
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(cached));
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(remote));
        send("STOP", -2);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(remote));
        cacheController.destroy();
    }

    /**
     * A PLAY for a playlist the service doesn't hold has its manager load it and plays once the
     * manager hands it over; a later copy from the manager keeps the track in play.
     */
    @Test
    public void playWaitsForItsPlaylistAndHooksSwapInNewerCopies() throws Exception {
        Playlist loaded = playlist("d");
        // A manager load intent for the playlist file, wrapped below in a PendingIntent that the
        // service fires when it lacks playlist "d".
        Intent loadIntent = Audio524926_PlaylistManager.createLoadIntent(app, "Audio524926_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "d");
        play.putExtra(P + "extra.TITLE", "Track 2");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        controller.withIntent(play).startCommand(0, 1);

        // The started intent matches the load intent; filterEquals ignores extras.
        assertTrue(loadIntent.filterEquals(shadowOf(app).getNextStartedService()));
        // The TITLE extra is shown before any playlist is there.
        assertEquals("Track 2", service.getNowPlayingText());
        // The hook is called off the main thread; the assertions come after an idle of the main
        // looper.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.currentPlaylist());
        // The track index 2 from the PLAY applies to the loaded playlist.
        assertSame(loaded.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        Playlist newer = playlist("d");
        events.clear();
        // A newer copy with the same id takes over: index 2 carries across, playback continues and
        // no broadcast is sent.
        AudioService.onPlaylistExpanded(newer);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(newer, service.currentPlaylist());
        assertEquals(2, newer.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(events.isEmpty());
    }
}
