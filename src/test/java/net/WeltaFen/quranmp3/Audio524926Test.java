/*
 * Drives the Audio524926 screen end to end under Robolectric, with one real AudioService bound to
 * it and two stub-server tracks of 60 s each. Robolectric only queues the services the screen
 * starts. run() takes each queued intent off the queue and hands it to the shared AudioService's
 * onStartCommand, or to a fresh playlist-manager or ringtone service's onHandleIntent, and idles
 * the main looper between them. Tests tap rows, buttons and menus through helpers that each end in
 * run(), then read views, toasts, dialogs and the service's state. tearDown must destroy the
 * screen so its receivers leave the process-wide LocalBroadcastManager.
 */
package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio524926Test {
    /**
     * Both URIs sit under the stub server's base, and setUp registers each with the shadow media
     * player so the service can prepare and time them.
     */
    private static final String FATIHA = StubServer.BASE + "audio/001-al-fatiha.wav";
    private static final String IKHLAS = StubServer.BASE + "audio/112-al-ikhlas.wav";

    private Application app;
    /**
     * The one AudioService the whole test shares: the screen binds to it and run() delivers start
     * commands to it, so assertions on it see what the screen caused.
     */
    private AudioService service;
    /**
     * The latest screen controller; tests that rebuild the screen replace it, and tearDown acts on
     * whichever is current.
     */
    private ActivityController<Audio524926> controller;
    private Audio524926 activity;
    /** The actions of the services started, in order (their last word). */
    private final List<String> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Mapping AudioService's component to this instance's binder makes the screen's
        // bindService reach the same object the test inspects, not a second service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        for (String uri : new String[] {FATIHA, IKHLAS}) {
            // MediaInfo(60000, 0) gives each track a 60 000 ms duration and no preparation delay,
            // which is where the "1:00" total in the play test comes from.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /** Stops the screen, so that its receivers leave the LocalBroadcastManager that outlives the test. */
    @After
    public void tearDown() {
        // It acts on the current controller, so a test that rebuilt the screen leaves its last
        // screen to be destroyed here.
        controller.pause().stop().destroy();
    }

    /** Starts the screen from its launcher intent and runs the services it starts. */
    private void start() {
        // setup() takes the screen through create, start and resume with the launcher intent;
        // run() then handles whatever services that start-up queued.
        controller = Robolectric.buildActivity(Audio524926.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        run();
    }

    /** Runs the services started so far, as the system would, and lets the main thread catch up. */
    private void run() {
        // Loops until nothing is queued; each pass idles first, so broadcasts and posts from the
        // previous service can queue further services for the next pass.
        for (Intent next; (next = idle()) != null; ) {
            String name = next.getComponent().getClassName();
            String action = String.valueOf(next.getAction());
            if (!action.endsWith(".START")) {    //  not the bind intent
                // Keeps only the action's last word, so "….action.LOAD" is recorded as "LOAD"; the
                // manager test compares this list.
                started.add(action.substring(action.lastIndexOf('.') + 1));
            }
            if (name.equals(AudioService.class.getName())) {
                // Delivered to the shared instance with startId 1, so state it keeps between
                // commands, such as the playlist and position, carries through.
                service.onStartCommand(next, 0, 1);
            } else if (name.equals(Audio524926_PlaylistManager.class.getName())) {
                // A fresh instance per intent, with onHandleIntent called on the test thread, so
                // its work is done before the next pass; intents for any other class are dropped.
                Robolectric.buildService(Audio524926_PlaylistManager.class, next).create().get().onHandleIntent(next);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, next).create().get().onHandleIntent(next);
            }
        }
    }

    private Intent idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the next queued service intent off the queue, or returns null once it is empty.
        return shadowOf(app).getNextStartedService();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Up to 10 frames of 20 ms, 200 ms of looper time, for the RecyclerView to bind the row; a
        // row still missing after that makes the return throw NullPointerException.
        for (int frame = 0; frame < 10 && list.findViewHolderForAdapterPosition(position) == null; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));  //  the list lays out its rows
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the item of its context menu. */
    private void contextMenu(int position, String title) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows the context menu as an AlertDialog, which after the idle is the
        // newest dialog.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their toString against the title; every match is clicked, and
            // nothing is clicked when no title matches.
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        run();
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so two shares in a row each read their
        // own intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The tracks of the arrays, the feed expanded into its items, listed under the title. */
    @Test
    public void listsTracksUnderTitle() {
        start();
        assertEquals("Recitations", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Goes up to the adapter's count; row() waits for each position to be laid out before its
        // title is read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        // Five rows in all, the same count the manager test checks after a restart.
        assertEquals(Arrays.asList("Al-Fatiha", "Al-Ikhlas", "Live recitation", "Ya-Sin", "Al-Mulk"), titles);
    }

    /** A row tap plays; title, times and seek bar follow; pause, play again, stop (options). */
    @Test
    public void playsPausesResumesAndStops() {
        start();
        row(0).performClick();
        run();
        // Playback advances with looper time: 3500 ms shows as "0:03" (whole seconds), the 60 000
        // ms duration as "1:00", and the seek bar progress gives 3500 / 1000 = 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("Al-Fatiha", text(R.id.track_title));
        assertEquals("0:03 1:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        // While a track plays the play button is gone; it must come back on pause and on stop.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        // Three seconds while paused must not move the position: the "0:04" below is 3.5 s before
        // the pause plus 1 s after resuming, 4.5 s shown as whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isPlaying());
        assertEquals("0:04", text(R.id.time_current));

        // Stop is in the options menu; afterwards the time reads "0:00" and play is shown again.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Next / previous move the list's current track while idle, and the service's while it plays. */
    @Test
    public void previousAndNext() {
        start();
        // While nothing plays, next only moves the list's current track; play then starts it, and
        // after two taps the test expects the second title.
        click(R.id.next);
        click(R.id.next);
        click(R.id.play);
        assertEquals("Al-Ikhlas", text(R.id.track_title));
        // Now that the service plays, prev goes through the service: the title changes and
        // playback carries on.
        click(R.id.prev);
        assertEquals("Al-Fatiha", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    /** Shuffle and repeat from the buttons and the submenus, kept across starts, followed by the service. */
    @Test
    public void shuffleAndRepeatAreKept() {
        start();
        // Each indicator tap changes a mode and shows a toast; run() has already delivered the
        // command, so the service's order and repeat mode follow at once.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.playbackOrder());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Destroying and starting again builds a new screen, whose toolbar menu must show the
        // modes kept from before.
        controller.pause().stop().destroy();
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());

        //  a list built anew by Refresh plays shuffled too; a shuffle may follow the list order by chance, not ten times over
        boolean inListOrder = true;
        // Up to ten refreshes, stopping after the first that plays out of list order. Each steps
        // next once per track, notes whether every step went to the following index with
        // wrap-around (for five tracks, 3 → 4, then 4 → 0), and requires the visited indices to
        // cover every track.
        for (int refresh = 0; refresh < 10 && inListOrder; refresh++) {
            menu(R.id.refresh);
            Playlist playlist = service.currentPlaylist();
            Set<Integer> played = new HashSet<>();
            for (int i = 0; i < playlist.size(); i++) {
                int before = playlist.getCurrentIndex();
                click(R.id.next);
                inListOrder &= playlist.getCurrentIndex() == (before + 1) % playlist.size();
                played.add(playlist.getCurrentIndex());
            }
            assertEquals(playlist.size(), played.size());
        }
        // Fails only if all ten fresh lists stepped in plain list order, which a working shuffle
        // makes very unlikely.
        assertFalse(inListOrder);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, service.playbackOrder());
    }

    /** Dragging the seek bar seeks the playing track. */
    @Test
    public void seekBarSeeks() {
        start();
        row(0).performClick();
        run();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the bar's listener directly as a user drag to 30 000 ms, which the screen shows as
        // 30000 / 1000 = 30 s, "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    /** Share what plays (options) and a row's track (context menu). */
    @Test
    public void sharesTracks() {
        start();
        row(0).performClick();
        run();
        // The options Share uses the playing track; the context-menu Share on row 1 shares that
        // row's track even though row 0 plays.
        menu(R.id.share);
        assertEquals("Listening to Al-Fatiha " + FATIHA, sharedText());
        contextMenu(1, "Share");
        assertEquals("Listening to Al-Ikhlas " + IKHLAS, sharedText());
    }

    /** Track info reads a file's tags, or the live stream's status page, into the dialog. */
    @Test
    public void showsTrackInfo() {
        // The shadow retriever answers by data source; this key pairs the Fatiha URI with an empty
        // header map, and only a retriever opened under that key reads "The Opening" as the title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(FATIHA, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "The Opening");
        start();
        contextMenu(0, "Track info");
        // The title text is the row's title, a blank line, then the tagged title.
        assertEquals("Al-Fatiha\n\nThe Opening", dialogText(R.id.title_text));

        // tearDown can be called mid-test; start() then builds a fresh screen and controller.
        tearDown();     //  Robolectric prepares a managed dialog once: a new screen for the next one
        start();
        // Row 2 is the live stream: its text comes from the stream's status rather than from tags,
        // with server state, listeners, peak, maximum and bitrate on separate lines.
        contextMenu(2, "Track info");
        assertEquals("Live recitation\n\nSurah Ya-Sin", dialogText(R.id.title_text));
        assertEquals("Server online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMaximum listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
    }

    /** A text of the track-info dialog, once the metadata task has read the track. */
    private String dialogText(int id) {
        // Up to 100 real sleeps of 50 ms, 5 s in all, so work on other threads can finish; each
        // idle lets results posted to the main looper reach the dialog.
        for (int i = 0; i < 100 && !activity.showingTrackInfo; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Set as alarm through the settings and storage permission requests; it becomes the default alarm. */
    @Test
    public void setsAlarmSoundThroughPermissions() {
        // A mounted storage and a media provider under the "media" authority give the ringtone
        // service somewhere to store the track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, the screen must ask for it through its dialog and the
        // system settings page before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        start();
        contextMenu(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button opens this package's system settings page for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("package:net.WeltaFen.quranmp3", settings.getDataString());
        // Allowed before the result arrives, so the screen finds the permission granted when it
        // comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Next the screen requests storage permission with request code 3; Robolectric does not
        // answer, so the test grants it and delivers the result itself.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // run() carries out the SetRingtoneService intent the screen queued, which sets the
        // default alarm.
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** First start loads, finds nothing and expands; refresh expands; stop saves; a restart loads the fresh file. */
    @Test
    public void refreshLoadAndSaveThroughManager() {
        start();
        // The first start queues LOAD, which finds nothing, then EXPAND, which builds the list.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), started);
        menu(R.id.refresh);
        // Refresh adds an EXPAND; stopping adds a SAVE, and the restart adds LOAD and SAVE, in
        // exactly this order.
        controller.pause().stop();
        run();
        controller.restart();
        run();
        assertEquals(Arrays.asList("LOAD", "EXPAND", "EXPAND", "SAVE", "LOAD", "SAVE"), started);
        // The restarted screen lists the five tracks it loaded.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
