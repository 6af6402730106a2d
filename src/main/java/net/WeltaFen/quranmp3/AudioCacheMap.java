package net.WeltaFen.quranmp3;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio download cache: items by key (the uri), least recently used first. Past its capacity the
 * least recently used unprotected items are dropped and their files deleted.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);


    public AudioCacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;

    // access order: least recently used first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copy the items of another map into this one; its items replace those of the same key. */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;

        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());

            evict(null);
        }
    }

    synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : -1;
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = progress;
    }

    void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            getOrCreate(key).progress = progress;
        }
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.status != status;
            item.status = status;
        }

        if (changed && statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    void setProtected(String key, boolean locked) {
        CacheItem item;
        synchronized (this) {
            item = items.get(key);
            if (item == null || item.locked == locked)
                return;

            item.locked = locked;
        }

        // a change of protection has to be saved as well
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }

    /** True if the key has an entry, whatever its status. */
    synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** True if the key has an entry whose file exists. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null && new File(item.filePath).exists();
    }

    /** The absolute path of the file for the uri: its entry's, else one made from the uri in the cache folder. */
    synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.filePath != null && item.filePath.length() > 0)
            return item.filePath;

        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^\\w.-]", "_") : "";
        return new File(getDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getAbsolutePath();
    }

    /** The path FileDownloader downloads into before the file gets its name. */
    String getTempPath(String key) {
        return FileDownloader.getTempPath(getFilePath(key));
    }

    synchronized void setTempPath(String key, String path) {
        getOrCreate(key).tempPath = path;
    }

    String getDirectory() {
        return new File(AudioApplication.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    String getCacheKey(String uri) {
        return uri;
    }

    /** Write the items, least recently used first. */
    void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        synchronized (this) {
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.status.name());
                data.writeInt(item.progress);
                data.writeBoolean(item.locked);
                data.writeUTF(item.filePath != null ? item.filePath : "");
                data.writeUTF(item.tempPath != null ? item.tempPath : "");
            }
        }
        data.flush();
    }

    /** Read the items written by {@link #write(OutputStream)}. */
    void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        int count = data.readInt();
        synchronized (this) {
            for (int i = 0; i < count; i++) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
                item.progress = data.readInt();
                item.locked = data.readBoolean();
                item.filePath = data.readUTF();
                item.tempPath = data.readUTF();
                items.put(key, item);
            }
        }
    }

    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(key);
            items.put(key, item);

            evict(key);
        }
        return item;
    }

    // drop the least recently used unprotected items past the capacity and delete their files
    private void evict(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.locked || entry.getKey().equals(keep))
                continue;

            iterator.remove();

            if (item.tempPath != null && item.tempPath.length() > 0)
                new File(item.tempPath).delete();

            if (item.filePath != null && item.filePath.length() > 0) {
                File file = new File(item.filePath);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null)
                        deleteListener.onDeleted(entry.getKey(), item.filePath, success);
                }
            }
        }
    }
}
