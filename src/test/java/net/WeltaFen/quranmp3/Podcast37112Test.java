/*
 * Drives the podcast list screen through Robolectric, against a local HTTP server and the app's
 * own services. It checks that the feed is expanded, saved, reloaded and refreshed, that rows open
 * the episode screen, and that the context and options menus steer the player and the download
 * cache. setUp starts the server, fakes a Wi-Fi connection, routes binds to services held by a
 * ServiceHost and gives the shadow media player a length for each episode file. Every test calls
 * start first, since tearDown needs the controller it builds. Both start and the waits use run,
 * which delivers started service intents and advances the main looper until a condition holds.
 */
package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast37112Test {
    /**
     * Prefix of the action and extra names the services use.
     */
    private static final String P = "net.example.quranmp3.";
    private static final String EPISODE = StubServer.BASE + "episodes/episode-";
    /**
     * Row titles in the form rows() joins them: newest episode first, each closed by '|'.
     */
    private static final String FEED = "Episode 3: Rhythm|Episode 2: Pauses|Episode 1: Beginnings|";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private AudioService service;
    private AudioCacheService cache;
    private ActivityController<Podcast37112> controller;
    private Podcast37112 activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Makes ConnectivityManager report a connected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // Binds with these actions reach the same AudioService instance the tests query below.
        service = host.bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        cache = host.bindable(AudioCacheService.class, P + "AudioCache.action.START", null);
        // The shadow player knows each of episode-1..3.wav as 60000 ms long with no preparation
        // delay, so streaming them can start and report positions.
        for (int i = 1; i <= 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE + i + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Ends the screen and lets the manager finish, so that nothing of this test reaches the next one. */
    @After
    public void tearDown() throws InterruptedException {
        controller.pause().stop().destroy();
        // Waits until the playlist manager neither loads nor saves, because its work can still be
        // under way after the screen is destroyed.
        run(() -> !Podcast37112_PlaylistManager.isLoadingOrExpanding(app)
                && !Podcast37112_PlaylistManager.isSavingOrExpanding(app));
        host.destroyAll();
        // Passes null for the registration under this cache file name, so a cache from this test
        // is not picked up by the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Starts the screen from its launcher intent and runs the services until it lists the given rows. */
    private void start(String rows) throws InterruptedException {
        controller = Robolectric.buildActivity(Podcast37112.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        run(() -> rows().equals(rows));
    }

    /** Runs the started services as Android would (a bind, which Robolectric lists too, is skipped) until done. */
    private void run(BooleanSupplier done) throws InterruptedException {
        // Runs at least one round even when done already holds, and at most 500. Each round fakes
        // 20 ms on the main looper and sleeps 10 ms of real time for worker threads.
        for (int i = 0; i == 0 || i < 500 && !done.getAsBoolean(); i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                if (next.getAction() != null || next.getExtras() != null)
                    host.<Service>service(next.getComponent().getClassName()).onStartCommand(next, 0, 1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // On timeout, the current row titles become the failure message.
        assertTrue(rows(), done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView.ViewHolder row = ((RecyclerView) activity.findViewById(R.id.recycler))
                .findViewHolderForAdapterPosition(position);
        // A position with no bound view holder, e.g. before layout, yields an empty view, so
        // text() gives "?" rather than failing.
        return row == null ? new View(app) : row.itemView;
    }

    private String text(int position, int view) {
        TextView text = row(position).findViewById(view);
        return text == null ? "?" : text.getText().toString();
    }

    private String rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        StringBuilder rows = new StringBuilder();
        // A missing adapter gives an empty string.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            rows.append(text(i, R.id.row_title)).append('|');
        return rows.toString();
    }

    /** Long-presses the row: its context menu. */
    private ListView menu(int position) {
        row(position).performLongClick();
        // Idles so the dialog from the long click exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private String offered(int position) {
        ListView menu = menu(position);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            entries.append(menu.getAdapter().getItem(i)).append('|');
        // Dismisses the menu so it does not stay open behind the next one.
        ShadowDialog.getLatestDialog().dismiss();
        return entries.toString();
    }

    private void choose(int position, String entry) {
        ListView menu = menu(position);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(entry))
                shadowOf(menu).performItemClick(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the screen's options menu. */
    private void option(int id) throws InterruptedException {
        // Fails unless the toolbar menu has an item with this id and handles it.
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        // One round delivers the service intents the item started.
        run(() -> true);
    }

    private String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives, e.g., ".PodcastPreferences -1" when the intent carries no TRACK_INDEX extra.
        return intent.getComponent().getShortClassName() + " " + intent.getIntExtra("TRACK_INDEX", -1);
    }

    /** The first start expands the feed and saves it; a later start loads the saved list; Refresh expands again. */
    @Test
    public void expandsLoadsAndRefreshesFeed() throws Exception {
        start(FEED);
        controller.pause().stop().destroy();
        // After the screen is destroyed, the test waits for SAVED before it reads the saved file.
        run(() -> Podcast37112_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
        File saved = new File(app.getFilesDir(), "Podcast37112_playlist.json");
        // Renames one title in the saved JSON, so the second start can show "Saved 3" only by
        // loading the file rather than the feed.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)
                .replace("Episode 3: Rhythm", "Saved 3").getBytes(StandardCharsets.UTF_8));

        start(FEED.replace("Episode 3: Rhythm", "Saved 3"));
        // Refresh expands the feed again, which brings back the original title.
        option(R.id.refresh);
        run(() -> rows().equals(FEED));
    }

    /** A tapped episode opens the episode screen, which shows it; so does "go to current track" for the playing one. */
    @Test
    public void opensEpisodeScreen() throws Exception {
        start(FEED);
        row(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Index 1 is the second row, Episode 2, because the feed lists newest first.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        Podcast37112_Episode episode = Robolectric.buildActivity(Podcast37112_Episode.class, intent).setup().get();
        assertEquals("Episode 2: Pauses|December 4, 2026|Where a reciter stops.",
                ((TextView) episode.findViewById(R.id.episode_title)).getText() + "|"
                        + ((TextView) episode.findViewById(R.id.episode_date)).getText() + "|"
                        + ((TextView) episode.findViewById(R.id.episode_description)).getText());

        // Row 2 is Episode 1, so once it plays, going to the current track must open the episode
        // screen at index 2.
        choose(2, "Stream");
        run(service::isPlaying);
        option(R.id.goto_current_track);
        assertEquals(".Podcast37112_Episode 2", opened());
    }

    /** The context menu offers what the player and the cache allow and does it; the rows show the cache state. */
    @Test
    public void contextMenuFollowsPlayerAndCache() throws Exception {
        start(FEED);
        assertEquals("Stream|", offered(0));
        choose(0, "Stream");
        run(service::isPlaying);
        // Lets five seconds of playback pass on the main looper before the menu is read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Pause|Stop|Rewind|", offered(0));
        choose(0, "Pause");
        // Both the player and the row status must show the pause before the menu is checked.
        run(() -> service.isPaused() && text(0, R.id.row_status).equals("Paused, Paused"));
        assertEquals("Stream|Stop|Rewind|", offered(0));
        choose(0, "Rewind");
        assertEquals(0, service.getCurrentPosition());
        choose(0, "Stop");
        run(service::isStopped);

        // Episode 2 appears in row 1.
        cache.downloadFile(EPISODE + "2.wav", false);
        run(() -> text(1, R.id.row_status).equals("Downloaded"));
        controller.pause().stop().restart().resume(); // its cache sync keeps the downloaded file protected
        // Twenty rounds give the resumed screen's work time to reach the cache service.
        for (int i = 0; i < 20; i++)
            run(() -> true);
        assertTrue(cache.getItem(EPISODE + "2.wav").locked);
        // A downloaded, locked file offers Play and Delete download in place of Stream.
        assertEquals("Play|Delete download|", offered(1));
        choose(1, "Delete download");
        run(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(cache.getFilePath(EPISODE + "2.wav")).exists());
        assertEquals("Stream|", offered(1));

        StubServer.gate = new CountDownLatch(1);    //  a slow server: half the file comes, then the download waits
        cache.downloadFile(EPISODE + "1.wav", false);
        // While the latch is closed the server holds back the second half, so the row stays at
        // Downloading.
        run(() -> text(2, R.id.row_status).equals("Downloading"));
        assertEquals("Cancel download|", offered(2));
        choose(2, "Cancel download");
        // The cancel intent is taken from the started list here, so run() will not see it; the
        // next line hands it to FileDownloader by hand.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL " + EPISODE + "1.wav",
                cancel.getAction() + " " + cancel.getStringExtra(P + "extra.FROM_URI"));
        host.service(FileDownloader.class.getName()).onStartCommand(cancel, 0, 1);
        // Opening the latch releases the server thread so the transfer can end; the latch stays
        // open for the rest of the run.
        StubServer.gate.countDown();
        run(() -> text(2, R.id.row_status).equals("Cancelled"));
    }

    /** The options open the preferences, set the repeat mode (which the repeat indicator moves on) and stop the player. */
    @Test
    public void optionsMenu() throws Exception {
        start(FEED);
        option(R.id.preferences);
        assertEquals(".PodcastPreferences -1", opened());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        View repeat = new View(app);
        repeat.setId(R.id.indicator_repeat);
        // Clicking a view that has the repeat indicator's id moves the mode from ALL_TRACKS to
        // OFF.
        activity.onClick(repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        choose(0, "Stream");
        run(service::isPlaying);
        option(R.id.stop);
        run(service::isStopped);
    }
}
