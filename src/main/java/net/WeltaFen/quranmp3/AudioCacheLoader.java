package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache file of the app's files folder into a new AudioCacheMap and registers it under the file's name. */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Read the cache file; FileNotFoundException if there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            cache.read(in);
        } finally {
            in.close();
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

        String result;
        try {
            // the cache must be registered before the service hears of it
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("net.example.quranmp3.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("net.example.quranmp3.extra.FILENAME", filename);
        reply.putExtra("net.example.quranmp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
