/*
 * playlist builds numbered tracks and walk steps through them. Together they check how next and
 * previous follow the repeat mode and the shuffled order. isExpandable is checked against resource
 * arrays. A local HttpServer serves one path that answers 404 and one that holds the connection
 * open, so the tests can show that building from a failing or cancelled feed yields null.
 */
package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The rules the playlist managers and the screens rest on: stepping through a playlist, and building one from a feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each URL ends in its index, and it serves as file, title and description at once. All track
     * types are null.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost/" + i + ".wav";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "t");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, new String[size]).build();
    }

    /** Steps the playlist n times (next if forward), and gives the indexes it went through. */
    private static int[] walk(Playlist p, int n, boolean forward, Playlist.TrackAdvanceReason reason) {
        // Records the current index after each step, not before it.
        int[] seen = new int[n];
        for (int i = 0; i < n; i++) {
            if (forward) {
                p.moveToNext(reason);
            } else {
                p.moveToPrevious();
            }
            seen[i] = p.getCurrentIndex();
        }
        return seen;
    }

    @Test
    public void nextAndPreviousFollowRepeatModeAndPlayOrder() {
        Playlist.TrackAdvanceReason manual = Playlist.TrackAdvanceReason.MANUAL;
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // From a fresh list, four nexts with repeat OFF give 0, 1, 2 and then -1 once past the
        // last track; previous from 1 stops at 0.
        assertArrayEquals(new int[]{0, 1, 2, -1}, walk(off, 4, true, manual));
        off.setCurrentIndex(1);
        assertArrayEquals(new int[]{0, 0}, walk(off, 2, false, manual));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2 and then 1.
        assertArrayEquals(new int[]{0}, walk(all, 1, true, manual));
        assertArrayEquals(new int[]{2, 1}, walk(all, 2, false, manual));

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 only when the track completed; a manual next still moves on to
        // 2.
        assertArrayEquals(new int[]{1}, walk(one, 1, true, Playlist.TrackAdvanceReason.COMPLETED));
        assertArrayEquals(new int[]{2}, walk(one, 1, true, manual));

        // shuffled: every track once, in the shuffled order, previous goes back through it
        Playlist shuffled = playlist(20, Playlist.RepeatMode.OFF);
        shuffled.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        shuffled.shuffle();
        int[] order = walk(shuffled, 20, true, manual);
        int[] sorted = order.clone();
        java.util.Arrays.sort(sorted);
        // Sorting the shuffled walk must give the plain walk 0 to 19, so every track appears
        // exactly once.
        assertArrayEquals(walk(playlist(20, Playlist.RepeatMode.OFF), 20, true, manual), sorted);
        // With 20 tracks, a shuffle that happens to keep the plain order has a chance of 1 in 20
        // factorial.
        assertFalse(java.util.Arrays.equals(sorted, order));
        // After the walk ends on order[19], previous must step back within the shuffled order to
        // order[18].
        assertEquals(order[18], walk(shuffled, 1, false, manual)[0]);
        Playlist other = playlist(20, Playlist.RepeatMode.OFF);
        // other was never shuffled, so its order cannot match the shuffled one.
        assertFalse(shuffled.hasSameShuffleOrder(other));
    }

    @Test
    public void isExpandableOnlyWithAFeedEntry() {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio524926_track_types, R.array.Audio524926_track_files));
        // the titles hold no "feed" type
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio524926_track_titles, R.array.Audio524926_track_files));
    }

    @Test
    public void feedThatFailsOrIsCancelledBuildsNothing() throws Exception {
        // requested opens once the server has received the slow request; release lets its handler
        // finish.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/missing", exchange -> {
            // A 404 with length -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            requested.countDown();
            try {
                // Holds the connection open for up to 20 s, so build stays blocked until it is
                // cancelled.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // A feed entry that answers 404 makes build return null instead of a playlist.
            assertNull(new Playlist.PlaylistBuilder("p", "t").addTracks(new String[]{base + "/missing"},
                    new String[]{"x"}, new String[]{"x"}, new String[]{"feed"}).build());

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "t").addTracks(
                    new String[]{base + "/slow"}, new String[]{"x"}, new String[]{"x"}, new String[]{"feed"});
            // build runs on its own thread, so this thread can observe it and cancel it
            // mid-request.
            Future<Playlist> built = thread.submit(builder::build);
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertTrue(builder.isBuilding());
            builder.cancel();
            // After cancel, the blocked build must return null within 5 s.
            assertNull(built.get(5, TimeUnit.SECONDS));
            assertTrue(builder.isCancelled());
        } finally {
            // Releasing in finally lets the slow handler end even when an assertion fails, before
            // the server stops.
            release.countDown();
            thread.shutdownNow();
            server.stop(0);
        }
    }
}
