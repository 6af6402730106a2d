package net.WeltaFen.quranmp3;

/** Read access to the download cache, as the list rows show it. */
public interface AudioCacheControl {

    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
