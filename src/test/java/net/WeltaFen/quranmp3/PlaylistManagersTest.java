/*
 * Each test loops over the three managers in MANAGERS. It builds their SAVE, LOAD, EXPAND and
 * CANCEL intents from per-manager prefixes and feeds them to run, which turns the local broadcasts
 * they send into short strings to compare. Each manager's current playlist and status are reached
 * through static method references, so a playlist set before a run is the one the manager works
 * on, and results are read back afterwards. run keeps the worker looper paused while it starts
 * every intent, so a later intent such as CANCEL arrives while earlier work still waits in the
 * queue.
 */
package net.WeltaFen.quranmp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, driven with the intents their screens send, heard through the broadcasts they listen for. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Everything that differs between the three managers: the service class, the prefix of its
     * actions and broadcasts, the prefix of its extras, accessors for its static playlist and
     * status, and the resource arrays and expected titles for expansion.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final String extra;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        /**
         * Called with the Application, which is a ContextWrapper.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        /** The arrays of a screen: files, titles, descriptions, types; and the titles they expand to. */
        final int[] arrays;
        final String titles;

        Manager(Class<? extends IntentService> type, String prefix, String extra, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status, int[] arrays, String titles) {
            this.type = type;
            this.prefix = prefix;
            this.extra = extra;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
            this.arrays = arrays;
            this.titles = titles;
        }
    }

    /**
     * The order must match the extra names in expand: files, titles, descriptions, types.
     */
    private static final int[] AUDIO = {R.array.Audio524926_track_files, R.array.Audio524926_track_titles,
            R.array.Audio524926_track_descriptions, R.array.Audio524926_track_types};
    private static final int[] PODCAST = {R.array.Podcast37112_track_files, R.array.Podcast37112_track_titles,
            R.array.Podcast37112_track_descriptions, R.array.Podcast37112_track_types};
    /**
     * Expected for both the Podcast37112 manager and the third one, since both expand the PODCAST
     * arrays.
     */
    private static final String EPISODES = "[Episode 3: Rhythm, Episode 2: Pauses, Episode 1: Beginnings]";

    // the prefixes are those that Audio524926 and Podcast37112 send and listen for; the third manager has no screen
    private static final Manager[] MANAGERS = {
            new Manager(Audio524926_PlaylistManager.class, "net.example.quranmp3.Audio524926.PlaylistManager.",
                    "net.example.quranmp3.PlaylistManager.extra.", Audio524926_PlaylistManager::setCurrentPlaylist,
                    Audio524926_PlaylistManager::getCurrentPlaylist, Audio524926_PlaylistManager::getStatus,
                    AUDIO, "[Al-Fatiha, Al-Ikhlas, Live recitation, Ya-Sin, Al-Mulk]"),
            new Manager(Podcast37112_PlaylistManager.class, "net.WeltaFen.quranmp3.Podcast37112.PlaylistManager.",
                    "net.WeltaFen.quranmp3.PlaylistManager.extra.", Podcast37112_PlaylistManager::setCurrentPlaylist,
                    Podcast37112_PlaylistManager::getCurrentPlaylist, Podcast37112_PlaylistManager::getStatus,
                    PODCAST, EPISODES),
            new Manager(Audioplayer_1599903585_c958d79066_PlaylistManager.class,
                    "net.sampledev.quranmp3.Audioplayer_1599903585_c958d79066.PlaylistManager.",
                    "net.sampledev.quranmp3.PlaylistManager.extra.",
                    Audioplayer_1599903585_c958d79066_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1599903585_c958d79066_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1599903585_c958d79066_PlaylistManager::getStatus, PODCAST, EPISODES),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an explicit intent to m.type whose action is the prefix plus "action." plus the name,
     * for example "net.example.quranmp3.Audio524926.PlaylistManager.action.SAVE", with the file
     * name under the FILENAME extra. CANCEL passes null here.
     */
    private Intent intent(Manager m, String action, String filename) {
        return new Intent(m.prefix + "action." + action, null, app, m.type).putExtra(m.extra + "FILENAME", filename);
    }

    /**
     * The age limit is in milliseconds: 60000 accepts a file just written, while 1 rejects it
     * after the 5 ms sleep in the first test.
     */
    private Intent load(Manager m, String filename, long maxAge) {
        return intent(m, "LOAD", filename).putExtra(m.extra + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * Adds the four resource ids, each under the extra prefix plus its name, in the order kept by
     * AUDIO and PODCAST.
     */
    private Intent expand(Manager m, String filename, boolean save) {
        Intent intent = intent(m, "EXPAND", filename).putExtra(m.extra + "SAVE_AFTER_EXPANDING", save);
        String[] names = {"FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID"};
        for (int i = 0; i < names.length; i++) {
            intent.putExtra(m.extra + names[i], m.arrays[i]);
        }
        return intent;
    }

    private static Playlist template(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        return builder.build();
    }

    /** Starts a manager with the intents (queued while its worker waits), runs its jobs, and gives its broadcasts
     * as ACTION[:STATUS][@PLAYLIST_ID]. */
    private List<String> run(Manager m, Intent... intents) {
        // Each broadcast is recorded as its action without the prefix plus "broadcast.", then ":"
        // and STATUS if present, then "@" and PLAYLIST_ID if present, for example
        // "PLAYLIST_NOT_LOADED:STALE" or "PLAYLIST_LOADED@list-1".
        List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(m.extra + "STATUS");
                String id = intent.getStringExtra(m.extra + "PLAYLIST_ID");
                got.add(intent.getAction().substring((m.prefix + "broadcast.").length())
                        + (status == null ? "" : ":" + status) + (id == null ? "" : "@" + id));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category still match,
        // and broadcasts without categories match as before.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
        // IntentService's private looper field is read by reflection; onHandleIntent runs on this
        // looper, not on the main one.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // While the worker is paused, startCommand only queues each intent, so all of them are
        // delivered before any is handled.
        shadowOf(worker).pause();
        for (int i = 0; i < intents.length; i++) {
            // Start ids are 1, 2, and so on, one distinct id per intent.
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // Handles every queued intent in the order it was sent.
        shadowOf(worker).idle();
        shadowOf(worker).unPause();
        controller.destroy();
        // LocalBroadcastManager delivers on the main looper, so the receiver sees the broadcasts
        // only once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps later runs from recording into this list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return got;
    }

    @Test
    public void saveThenLoadFreshElseNotLoadedWithItsStatus() throws Exception {
        // Truncated JSON that can never parse, used for the ERROR_LOADING case.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bad.json"))) {
            out.write("{\"timestamp\": 1, \"playlist\": [".getBytes());
        }
        for (Manager m : MANAGERS) {
            // Two tracks, the second a live one, with the current index set to 1, so the round
            // trip has to keep the index, the item type and the episode class.
            Playlist saved = new Playlist.PlaylistBuilder("list-1", "Recitations").addTracks(
                    new String[]{"http://localhost:8765/audio/001-al-fatiha.wav", "http://localhost:8765/live/stream.wav"},
                    new String[]{"Al-Fatiha", "Live"}, new String[]{"Surah 1", "Live"}, new String[]{"file", "live"}).build();
            saved.episodeClass = "net.WeltaFen.quranmp3.Podcast37112_Episode";
            saved.setCurrentIndex(1);
            m.setPlaylist.accept(saved);
            assertEquals(asList("PLAYLIST_SAVED"), run(m, intent(m, "SAVE", "list.json")));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));

            // Cleared so that the playlist read afterwards can only have come from list.json;
            // assertNotSame confirms it is a new object.
            m.setPlaylist.accept(null);
            assertEquals(asList("PLAYLIST_LOADED@list-1"), run(m, load(m, "list.json", 60000L)));
            Playlist loaded = m.playlist.get();
            assertNotSame(saved, loaded);
            assertTrue(loaded.isEqualTo(saved));
            // Checks fields beyond isEqualTo: the episode class, the title, the index, the current
            // item's type (printed as LIVE) and the raw "live" string in trackTypes.
            assertEquals(saved.episodeClass + " Recitations 1 LIVE [live]", loaded.episodeClass + " " + loaded.title
                    + " " + loaded.getCurrentIndex() + " " + loaded.getCurrentItem().type + " " + loaded.trackTypes.subList(1, 2));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(app));

            // Makes list.json older than the 1 ms limit used on the next line.
            Thread.sleep(5);
            assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), run(m, load(m, "list.json", 1L)));
            // none.json is never written.
            assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(m, load(m, "none.json", 0L)));
            assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(m, load(m, "bad.json", 0L)));
            // The status reflects the most recent run, the failed parse of bad.json.
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(app));
        }
    }

    @Test
    public void expandFetchesTheFeedOfTheArraysAndSavesWhenAsked() throws Exception {
        // The stub server serves the localhost:8765 URLs that the expanded items are expected to
        // point at.
        StubServer.start();
        // One AudioService is shared by all three managers. It is given the same template id, and
        // its playlist size is compared after each expansion.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (Manager m : MANAGERS) {
            m.setPlaylist.accept(template("list-2"));
            audio.get().setPlaylist(template("list-2"));
            assertEquals(asList("PLAYLIST_EXPANDED@list-2"), run(m, expand(m, "expanded.json", false)));
            assertEquals(PlaylistStatus.EXPANDED, m.status.apply(app));
            assertEquals(m.playlist.get().size(), audio.get().currentPlaylist().size());  //  the service, with no screen open

            m.setPlaylist.accept(template("list-2"));
            // With SAVE_AFTER_EXPANDING true there are two broadcasts, in this order.
            assertEquals(asList("PLAYLIST_EXPANDED@list-2", "PLAYLIST_SAVED"), run(m, expand(m, "expanded.json", true)));
            Playlist expanded = m.playlist.get();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++) {
                titles.add(expanded.getItem(i).title);
            }
            assertEquals(m.titles, titles.toString());
            AudioItem last = expanded.getItem(expanded.size() - 1);
            // The last item must come from the stub server, and the playlist link is its root.
            assertTrue(last.uri.matches("http://localhost:8765/(episodes|audio)/.*\\.wav"));
            assertEquals("2026", last.year);
            assertTrue(DateParser.parse(last.releaseDate).getTime() > 0);
            assertEquals("http://localhost:8765/", expanded.link);

            // A separate PlaylistFile reads expanded.json back, so the comparison covers what was
            // written to disk, not the in-memory playlist.
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(app, "expanded.json");
            assertTrue(file.getPlaylist(app).isEqualTo(expanded));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(app));
        }
        audio.destroy();
    }

    @Test
    public void cancelStopsQueuedWorkAndExpandNeedsAPlaylist() {
        for (Manager m : MANAGERS) {
            m.setPlaylist.accept(template("list-3"));
            // CANCEL is started while EXPAND still waits in the paused queue. The first broadcast
            // must be the cancellation, and no expanded broadcast may appear at all.
            List<String> got = run(m, expand(m, "expanded.json", true), intent(m, "CANCEL", null));
            assertEquals("ERROR:CANCELLED_EXPANDING@list-3", got.get(0));
            assertFalse(got.contains("PLAYLIST_EXPANDED@list-3"));

            // The same applies to a queued LOAD: only the cancellation is broadcast, and the
            // status records it.
            assertEquals(asList("ERROR:CANCELLED_LOADING"), run(m, load(m, "none.json", 0L), intent(m, "CANCEL", null)));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(app));

            // With no current playlist there is nothing to expand into, so EXPAND reports
            // ERROR_EXPANDING.
            m.setPlaylist.accept(null);
            assertEquals(asList("ERROR:ERROR_EXPANDING"), run(m, expand(m, "expanded.json", true)));
        }
    }
}
