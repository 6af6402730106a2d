/*
 * Saves one registered AudioCacheMap to the file of the same name in the app's files folder. It
 * announces the outcome as a local broadcast whose action ends in SAVED or ERROR and that carries
 * the file name. Each start first puts the service in the foreground with a minimal notification
 * on the "audio_cache" channel. onHandleIntent then looks the cache up in AudioCacheService and
 * writes it through save(), which AudioCacheUpdater uses as well.
 */
package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes the AudioCacheMap registered under a file's name to that file of the app's files folder. */
public class AudioCacheSaver extends IntentService {
    private final int notificationId = IdGenerator.next();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Run in the foreground, as a service started with startForegroundService must do at once. */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    /** Write the cache to the file. */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // FileOutputStream truncates any earlier file, so the file holds only this write. The
        // stream is closed even when write() throws, and that IOException still reaches the
        // caller.
        OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the superclass queues the intent, so the notification is up before
        // onHandleIntent starts on the worker thread.
        startForeground(this, notificationId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

        String result = "ERROR";
        // A file name with no registered cache is reported as ERROR, and its file is left
        // untouched.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                // reported as an error
            }
        }

        Intent reply = new Intent("net.example.quranmp3.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.example.quranmp3.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
