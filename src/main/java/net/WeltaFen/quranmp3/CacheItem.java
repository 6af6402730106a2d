package net.WeltaFen.quranmp3;

/** One entry of the audio download cache. */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** A locked item is never evicted. */
    public boolean locked;
    /** Absolute path of the downloaded file. */
    public String filePath;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String tempPath;

    static CacheItem empty() {
        return EMPTY;
    }
}
