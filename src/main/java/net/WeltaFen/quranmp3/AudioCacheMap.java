package net.WeltaFen.quranmp3;

/** SKELETON: the API is settled, the bodies are to be written. */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void mergeFrom(AudioCacheMap other) {
    }

    int getProgress(String key) {
        return 0;
    }

    void setProgress(String key, int progress) {
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
    }

    CacheItem.CacheStatus getStatus(String key) {
        return CacheItem.CacheStatus.NONE;
    }

    void setProtected(String key, boolean locked) {
    }

    boolean isDownloaded(String key) {
        return false;
    }

    boolean isCached(String key) {
        return false;
    }

    String getFilePath(String uri) {
        return null;
    }

    String getTempPath(String key) {
        return null;
    }

    void setTempPath(String key, String path) {
    }

    String getDirectory() {
        return null;
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    String getCacheKey(String uri) {
        return uri;
    }
}
