package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Marks a finished download in a cache file that is not the current one, and saves that file. */
public class AudioCacheUpdater extends IntentService {
    private final int notificationId = IdGenerator.next();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, notificationId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.example.quranmp3.extra.KEY");
        String path = intent.getStringExtra("net.example.quranmp3.extra.PATH");

        String result = "SAVED";
        try {
            // the cache of the file: the one in this process, else the one on disk, else a new one
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }

            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.getItem(key).filePath = path;
            cache.setProtected(key, true);

            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }

        // the reply carries the request's extras: key, path, autoplay and its intent
        Intent reply = new Intent("net.example.quranmp3.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
