/*
 * Exercises AudioCacheService together with the services it hands work to: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Requests go in as start commands
 * through the bound instance's controller, and run(cls) pulls the helper services that Robolectric
 * only queues and runs them. Results arrive as local broadcasts collected in one list, and
 * downloads finish on other threads, so await() polls in real time while idling the main looper. A
 * local HTTP server supplies answers of a chosen content type and pace, and tearDown clears the
 * static cache registry so entries don't carry into the next test.
 */
package net.WeltaFen.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, broadcast and extra name the test builds.
     */
    private static final String P = "net.example.quranmp3.";
    /**
     * The cache file the service is made current in setUp; tearDown unregisters it.
     */
    private static final String FILE = "audio_cache.dat";
    private static final String TRACK = StubServer.BASE + "audio/112-al-ikhlas.wav";

    /**
     * Every broadcast received; received() searches it, and tests clear it to look only at later
     * ones.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // One filter for the downloader's own DOWNLOADED broadcast plus six of the cache's
        // broadcasts.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.DOWNLOADED");
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // An intent carrying the DEFAULT category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = bind();
        // Making a file current starts a loader (the saved-cache test runs AudioCacheLoader right
        // after this call); the clear below drops it so run(cls) sees only what the test starts.
        service.setCurrentFile(FILE);
        // there is no cache file yet
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry outlive the test
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null)
            server.stop(0);
        // Passing null removes each name from the static registry, both file names the tests use.
        AudioCacheService.registerCache(FILE, null);
        AudioCacheService.registerCache("other_cache.dat", null);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        Intent intent = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        // The binder keeps a reference to its service; reading it returns the instance the
        // controller created.
        return ((AudioServiceBinder<AudioCacheService>) controller.get().onBind(intent)).serviceRef.get();
    }

    private void send(String action, String uri) {
        // Every send uses startId 1 on the same controller, so the bound instance handles it.
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri))
                .startCommand(0, 1);
    }

    /** Runs the next service of the class that was started, with its intent, as Android would. */
    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        Intent intent;
        // Skips, and discards, queued services of other classes, and fails if the queue runs out
        // before one of cls turns up.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(cls.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, 10 s of real time, idling the main looper each round so
        // posted broadcasts get delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent received(String action, String extra, String value) {
        // Finds the first broadcast whose action is P + action and whose P + "extra." + extra
        // equals value; value.equals keeps a missing extra from throwing.
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + action) && value.equals(intent.getStringExtra(P + "extra." + extra)))
                return intent;
        return null;
    }

    private String download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        run(FileDownloader.class);
        // Waits for the cache's own DOWNLOADED broadcast for this URI, not the downloader's.
        await(() -> received("AudioCache.broadcast.DOWNLOADED", "FROM_URI", uri) != null);
        return service.getFilePath(uri);
    }

    private String serve(String type, int chunks) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reads back for the URI.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Announces a length of chunks × 1000 bytes, so 500 chunks come to 500 000 bytes.
            exchange.sendResponseHeaders(200, chunks * 1000L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    // With more than one chunk, each is followed by a 20 ms pause, so 500 chunks
                    // take at least 10 s and leave time to cancel mid-transfer; a single chunk
                    // goes out at once.
                    Thread.sleep(chunks > 1 ? 20 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // The "/" context serves every path, so the ".mp3" name lives only in the URI.
        return "http://localhost:" + server.getAddress().getPort() + "/track.mp3";
    }

    @Test
    public void downloadStoresTheFileInTheCacheFolder() throws Exception {
        String path = download(TRACK);

        assertTrue(path.startsWith(service.getCacheDirectory() + File.separator));
        // The cached file must hold exactly the bytes of the track's file under stubs/media.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/audio/112-al-ikhlas.wav")),
                Files.readAllBytes(Paths.get(path)));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(TRACK));
        // A finished download is locked, the flag setProtected sets, which keeps it from eviction.
        assertTrue(service.getItem(TRACK).locked);
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        // An HTML answer: the ERROR broadcast carries the URI under FILE and a message naming the
        // type.
        String uri = serve("text/html; charset=utf-8", 1);
        send("DOWNLOAD", uri);
        run(FileDownloader.class);

        await(() -> received("AudioCache.broadcast.ERROR", "FILE", uri) != null);
        assertTrue(received("AudioCache.broadcast.ERROR", "FILE", uri).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
        // The refused answer leaves no file at the item's path.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = serve("audio/mpeg", 500);
        send("DOWNLOAD", uri);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        // Waits until the transfer has begun, so the cancel hits it mid-way.
        await(() -> received("AudioCache.broadcast.DOWNLOADING", "FROM_URI", uri) != null);

        // cancelDownload queues a new intent for the downloader; delivering it to the running
        // downloader with startId 2 is how the cancel reaches the transfer already under way.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        await(() -> service.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The partial file is removed, leaving the cache directory empty.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAlsoOffline() throws Exception {
        String path = download(TRACK);
        // No active network; deleting must still remove the file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        send("DELETE", TRACK);

        await(() -> received("AudioCache.broadcast.DELETED", "FROM_URI", TRACK) != null);
        assertFalse(new File(path).exists());
        // After deletion the item's status is back to READY.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(TRACK));
    }

    /** A cached file is not fetched again and leaves the service out of the foreground, unless overwrite is asked. */
    @Test
    public void downloadOfACachedFileOverwritesOnlyWhenAsked() throws Exception {
        String path = download(TRACK);
        // Replaced with "old" so the test can see whether a later download writes the file again.
        Files.write(Paths.get(path), "old".getBytes(StandardCharsets.UTF_8));

        send("DOWNLOAD", TRACK);
        // Without overwrite a cached track is not fetched, and the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cleared so the await below can't match the first download's broadcast.
        broadcasts.clear();
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", TRACK)
                .putExtra(P + "extra.OVERWRITE", true)).startCommand(0, 2);
        // With OVERWRITE set, the downloader runs again and the file holds the track's bytes once
        // more.
        run(FileDownloader.class);
        await(() -> received("AudioCache.broadcast.DOWNLOADED", "FROM_URI", TRACK) != null);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/audio/112-al-ikhlas.wav")), Files.readAllBytes(Paths.get(path)));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        // A downloaded, protected item is saved, so the new service below can show both survive.
        service.setStatus(TRACK, CacheItem.CacheStatus.DOWNLOADED);
        service.setProtected(TRACK, true);
        send("SAVE_CACHE", null);
        run(AudioCacheSaver.class);
        await(() -> received("AudioCache.broadcast.SAVED", "FILENAME", FILE) != null);

        // a new process: a new service, no cache in memory
        controller.destroy();
        // Dropping the registry entry as well as destroying the service leaves no cache in memory,
        // as in a new process.
        AudioCacheService.registerCache(FILE, null);
        service = bind();
        // a download asked for before any cache file was current is kept
        service.setStatus("http://localhost/early.mp3", CacheItem.CacheStatus.QUEUED);
        // Making FILE current again starts the loader that run() runs below.
        service.setCurrentFile(FILE);
        run(AudioCacheLoader.class);

        await(() -> service.getStatus(TRACK) == CacheItem.CacheStatus.DOWNLOADED);
        // The locked flag survives a save and a load.
        assertTrue(service.getItem(TRACK).locked);
        // The entry added before loading stays alongside the loaded ones.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus("http://localhost/early.mp3"));
    }

    @Test
    public void mergeAndDeleteBringsAnOldCacheIntoTheCurrentOne() throws Exception {
        // A capacity of 10 and no deletion listener; only its saved file matters here.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://localhost/old.mp3", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheSaver.save(app, "old_cache.dat", old);
        service.setStatus(TRACK, CacheItem.CacheStatus.QUEUED);

        // mergeAndDelete starts a loader that merges the old file's items into the current cache
        // and then deletes that file; the service's own QUEUED entry stays.
        service.mergeAndDelete("old_cache.dat");
        run(AudioCacheLoader.class);

        await(() -> !app.getFileStreamPath("old_cache.dat").exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus("http://localhost/old.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus(TRACK));
    }

    @Test
    public void downloadOfAnotherCacheFileIsMarkedInThatFile() throws Exception {
        // The DOWNLOAD is recorded under FILE; switching the current file before the downloader
        // runs makes the finished download belong to a file no longer current.
        send("DOWNLOAD", TRACK);
        service.setCurrentFile("other_cache.dat");
        run(FileDownloader.class);
        await(() -> received("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", TRACK) != null);
        // AudioCacheUpdater writes the result into the saved FILE on disk.
        run(AudioCacheUpdater.class);

        await(() -> received("AudioCache.broadcast.DOWNLOADED", "FROM_URI", TRACK) != null);
        AudioCacheMap saved = AudioCacheLoader.load(app, FILE);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(TRACK));
        assertTrue(saved.getItem(TRACK).locked);
        assertTrue(new File(saved.getFilePath(TRACK)).exists());
        // The in-memory cache now belongs to other_cache.dat, so it doesn't see the download.
        assertFalse(service.isDownloaded(TRACK));
    }

    @Test
    public void unprotectedItemsPastCapacityAreEvictedWithTheirFiles() throws Exception {
        List<String> deleted = new CopyOnWriteArrayList<>();
        // Capacity 2, with a listener that records each key it is told was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key));
        for (String key : new String[]{"a", "b"}) {
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Creates the cache directory and an empty file for each item, so eviction has a file
            // to remove.
            new File(map.getDirectory()).mkdirs();
            new File(map.getFilePath(key)).createNewFile();
        }
        map.setProtected("a", true);
        String pathOfB = map.getFilePath("b");

        // A third item overflows capacity 2; "a" is protected, so "b" is evicted with its file and
        // the listener hears only "b".
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);

        assertEquals(Collections.singletonList("b"), deleted);
        assertFalse(new File(pathOfB).exists());
        assertTrue(map.isCached("a") && map.isDownloaded("c") && !map.isDownloaded("b"));
    }

    @Test
    public void downloaderOverwritesOnlyWhenTold() throws Exception {
        File file = new File(app.getFilesDir(), "kept.wav");
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // Runs the downloader twice into one path: without overwrite "old" stays and DOWNLOADED is
        // still broadcast; with overwrite the track's bytes replace it.
        for (boolean overwrite : new boolean[]{false, true}) {
            // Cleared each round so the await waits for this round's broadcast.
            broadcasts.clear();
            Intent intent = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", TRACK)
                    .putExtra(P + "extra.TO_PATH", file.getPath()).putExtra(P + "extra.OVERWRITE", overwrite);
            Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
            await(() -> received("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", TRACK) != null);
            assertArrayEquals(overwrite ? Files.readAllBytes(Paths.get("stubs/media/audio/112-al-ikhlas.wav"))
                    : "old".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
        }
    }
}
