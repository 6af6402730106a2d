package net.WeltaFen.quranmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background audio cache service. Owns the active {@link AudioCacheMap}, handles
 * downloading, loading and saving of cached audio files and reports changes
 * through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    private final static int FOREGROUND_NOTIFICATION = R.id.audio_download_notification;

    private String currentFile = "";
    private String savingFile;
    private String loadingFile;
    private String pendingFile = "";

    private static Map<String, AudioCacheMap> caches;

    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int foregroundCount;

    private AudioCacheControl.StatusListener statusListener;
    private AudioCacheMap.DeleteListener deleteListener = (filename, path, success) -> {
        if (success) {
            broadcastDeleted(filename, path);
        } else {
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    // maximum size of cache allowed
    static int getCacheCapacity() {
        return 1024;
    }

    // currently active cache
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private long lastChangeTime;
    private long lastSaveTime;

    private Set<String> pendingDownloads;

    private AudioCacheControl.StatusListener cacheStatusListener = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();

        // send broadcast that the file changed
        Intent statusIntent = new Intent();
        statusIntent.setAction("net.example.quranmp3.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.example.quranmp3.extra.STATUS", status.name());
        statusIntent.putExtra("net.example.quranmp3.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(statusIntent);

        if (statusListener != null)
            statusListener.onStatusChanged(filename, status);
    };

    // make sure foreground service is running
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;

        startForeground(FOREGROUND_NOTIFICATION, notification);
    }

    /**
     * Save the cache if it has changed. When a live service instance is provided, the save is started
     * on that instance; otherwise the service is started with a save action.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            // restart service to save
            Intent intent = new Intent("net.example.quranmp3.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);

            // only if changed
            intent.putExtra("net.example.quranmp3.extra.ONLY_IF_CHANGED", true);

            context.startService(intent);
        }
    }

    /** Register a static cache map for lookup by filename (used by {@link AudioCacheService#getCache}). */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // cannot do anything if no filename
        if (filename == null || filename.length() <= 0)
            return;

        // create the collection when needed
        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches != null) {
            if (cache != null) {
                // add to the map
                caches.put(filename, cache);
            } else {
                // remove from map
                caches.remove(filename);
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    private void startSave(String filename, AudioCacheMap cache) {
        // cannot do anything if no filename
        if (filename == null || filename.length() <= 0)
            return;

        // no cache given
        if (cache == null)
            return;

        // dont save if already being saved
        if (filename.equals(savingFile))
            return;

        // start saving cache
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // register the cache so the saver can find it
        registerCache(filename, cache);

        // pass name to save file as
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);

        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    private void activateCache(String filename, boolean merge) {
        // get the cache for the file
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // create the new cache, unless the items of the current one are to be kept
            if (!merge || cache == null)
                cache = new AudioCacheMap(getCacheCapacity(), deleteListener);
            cache.statusListener = cacheStatusListener;

            // add to collection of caches
            registerCache(filename, cache);

            // load from disk
            loadFile(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheStatusListener;

            // merge the items of the previous cache into the new one
            if (merge) {
                if (cache != null && newCache != cache)
                    newCache.mergeFrom(cache);
            }

            cache = newCache;
        }

        // keep track of current file
        currentFile = filename;
    }

    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename == null || filename.length() <= 0)
            return result;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
            result = prefs.getBoolean("notfound_" + filename, false);

        return result;
    }

    /**
     * Return the in-process {@link AudioCacheMap} for a filename, if one is registered
     * in this process.
     */
    public static AudioCacheMap getCache(String filename) {
        // cannot do anything if no file given
        if (filename == null || filename.length() <= 0)
            return null;

        // no caches created yet
        if (caches == null)
            return null;

        return caches.get(filename);
    }

    /** Persist the current in-memory cache if it has unsaved changes. */
    private void saveIfChanged() {
        if (!hasUnsavedChanges())
            return;

        System.currentTimeMillis();

        saveFile(currentFile);
    }

    /** Broadcast that a download URL/path was already cached and reused. */
    private void broadcastAlreadyInCache(String key, String path) {
        // send broadcast that the file is already in the cache
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", key);
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveCurrent() {
        // register cache w/filename before saving
        registerCache(currentFile, cache);

        saveFile(currentFile);
    }

    private boolean hasUnsavedChanges() {
        // check for changes
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading)) // Create the notification to show while the service runs
                    .setCategory(Notification.CATEGORY_SERVICE) // store category as service
                    .setSmallIcon(android.R.drawable.stat_sys_download) // set icon for notification
                    .setTicker("") // the ticker-text for the notification
                    .setOnlyAlertOnce(true) // alert only once when first shown
                    .setOngoing(true) // ensure notification cannot be swiped away
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void saveFile(String filename) {
        // start saving cache
        startSave(filename, cache);
    }

    private void trackDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(uri);
    }

    /** Returns download progress for a file from the active in-memory cache. */
    @Override
    public final int getProgress(String uri) {
        int result = -1;

        if (cache != null)
            result = cache.getProgress(uri);

        return result;
    }

    /** Sets download progress for a file in the active cache map. */
    public final void setProgress(String uri, int progress) {
        if (cache != null)
            cache.setProgress(uri, progress);
    }

    /** Sets both progress and status for a track in the active cache map. */
    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(uri, progress, status);
    }

    /** Broadcast that a file finished downloading successfully. */
    final void broadcastDownloaded(String key, String path) {
        // send broadcast that the file has been downloaded
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", key);
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /** Sets in-memory {@link CacheItem.CacheStatus} for a filename. */
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    /** Queue a download for the given URI without overwriting an already cached file. */
    public final boolean downloadFile(String uri, boolean autoplay) {
        return enqueueDownload(uri, false, autoplay, null);
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cache != null)
            result = cache.getDirectory();

        return result;
    }

    /** Returns in-memory {@link CacheItem.CacheStatus} for a URI / file key. */
    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;

        if (cache != null)
            result = cache.getStatus(uri);

        return result;
    }

    /** Broadcast that a cached file was deleted from disk. */
    final void broadcastDeleted(String key, String path) {
        // send broadcast that the file has been deleted
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", key);
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /** Protect or unprotect a cached file. */
    public final void setProtected(String key, boolean protect) {
        if (cache != null)
            cache.setProtected(key, protect);
    }

    /** Broadcast a generic error without a specific file path. */
    final void broadcastError() {
        // send broadcast that an error occurred
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /** Start loading a cache file from disk. */
    final void loadFile(String filename) {
        // cannot do anything if no filename
        if (filename == null || filename.length() <= 0)
            return;

        if (filename.equals(loadingFile))
            // already being loaded
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);

        loadingFile = filename;
        startService(intent);

        // remove pending file
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.example.quranmp3.AudioCache.action.START")) {
            // nothing to do, the service is running
        } else if (action.equals("net.example.quranmp3.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

            // no filename specified and some other file is current
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                filename = currentFile;

            // save only if changed
            boolean onlyIfChanged = intent.getBooleanExtra("net.example.quranmp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(filename);
        } else if (action.equals("net.example.quranmp3.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

            // no filename specified and some other file is current
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                filename = currentFile;

            loadFile(filename);
        } else if (action.equals("net.example.quranmp3.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("net.example.quranmp3.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("net.example.quranmp3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.example.quranmp3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT");

            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.example.quranmp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");

            deleteCache(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Download audio from a URI into the current in-memory {@link AudioCacheMap}.
     * Returns true if the download is already pending, the file is already cached
     * (unless {@code overwrite} is set), or the download was started.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // already pending - still need to run service in the foreground
        if (isPending(uri))
            return true;

        // cache not available - cant do anything
        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // only if not overwritting existing version
        if (!overwrite) {
            // check if file is already downloaded
            if (cache.isCached(uri)) {
                String savePath = cache.getFilePath(uri);
                File file = new File(savePath);
                if (file.exists()) {
                    // make sure status is updated
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);

                    // send broadcast about the absolute path of the downloaded file
                    broadcastAlreadyInCache(uri, savePath);

                    return true;
                }
            }
        }

        // bail out if not connected to the network
        if (!ConnectivityUtils.isConnected())
            return false;

        // start running in the foreground, as a download is now started
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // status is now queued for download
        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        // make sure directory exists
        File dataDir = new File(cache.getDirectory());
        dataDir.mkdirs();

        // create the temp path for the download
        String tempPath = cache.getTempPath(uri);
        cache.setTempPath(uri, tempPath);

        // start downloading the file
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.example.quranmp3.extra.FROM_URI", uri);

        // set the destination file to download into
        intent.putExtra("net.example.quranmp3.extra.TO_PATH", cache.getFilePath(uri));

        // accept only audio files
        String accept = "audio/*";
        intent.putExtra("net.example.quranmp3.extra.ACCEPT_HEADER", accept);

        // set the flag for autoplay
        intent.putExtra("net.example.quranmp3.extra.AUTOPLAY", autoplay);

        // send the filename of current cache
        intent.putExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFile);

        // add timestamp of the request
        intent.putExtra("net.example.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            intent.putExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT", autoplayIntent);

        // overwrite an existing file only when asked to
        intent.putExtra("net.example.quranmp3.extra.OVERWRITE", overwrite);

        // make sure html responses are not saved
        ArrayList<String> mimetypes = new ArrayList<>();
        mimetypes.add("text/html");
        intent.putStringArrayListExtra("net.example.quranmp3.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);

        startService(intent);

        // track that this file is being downloaded
        trackDownload(uri);

        return true;
    }

    /** True when a download of {@code uri} is pending. */
    final boolean isPending(String uri) {
        // pending downloads set not created yet
        if (pendingDownloads == null)
            return false;

        // cannot track empty filenames
        if (uri == null)
            return false;

        // return true if found in pending set
        return pendingDownloads.contains(uri);
    }

    /** Cancel a queued or running download by sending a cancel action to the {@link FileDownloader}. */
    public final void cancelDownload(String uri) {
        // no cache - cant do anything
        if (cache == null)
            return;

        // uri is invalid
        if (uri == null || uri.length() <= 0)
            return;

        CacheItem.CacheStatus status = cache.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            // stop downloader service, if in the process of downloading or queued for download
            Intent cancelIntent = new Intent("net.example.quranmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            // file to cancel
            cancelIntent.putExtra("net.example.quranmp3.extra.FROM_URI", uri);

            // add timestamp of the request
            cancelIntent.putExtra("net.example.quranmp3.extra.TIMESTAMP", System.currentTimeMillis());

            // send the filename of current cache
            cancelIntent.putExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(cancelIntent);
        }
    }

    /** Delete a cached file from disk, unprotect it and mark it as ready. */
    public final boolean deleteCache(String uri) {
        // no cache - cant do anything
        if (cache == null)
            return false;

        // uri is invalid
        if (uri == null || uri.length() <= 0)
            return false;

        // nothing to delete if file is not cached
        if (!cache.isCached(uri))
            return false;

        // delete the file on device
        String savePath = cache.getFilePath(uri);
        if (savePath != null && savePath.length() > 0) {
            File file = new File(savePath);

            if (file.exists()) {
                FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                    if (result) {
                        // if the download is marked as protected make sure it isnt
                        cache.setProtected(uri, false);

                        // make sure status is updated
                        cache.setStatus(uri, CacheItem.CacheStatus.READY);

                        broadcastDeleted(uri, savePath);
                    } else
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, savePath));
                });
                deleteTask.execute(savePath);
            } else {
                // if the download is marked as protected make sure it isnt
                cache.setProtected(uri, false);

                // make sure status is updated
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    /** Get a cached item by key (delegates to {@link AudioCacheMap#getItem(String)}). */
    public final CacheItem getItem(String uri) {
        if (cache != null)
            return cache.getItem(uri);

        return CacheItem.empty();
    }

    public final boolean isDownloaded(String uri) {
        if (cache != null)
            return cache.isDownloaded(uri);

        return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null)
            return cache.isCached(uri);

        return false;
    }

    public final String getFilePath(String uri) {
        if (cache != null)
            return cache.getFilePath(uri);

        return "";
    }

    public final String getCacheKey(String uri) {
        if (cache != null)
            return cache.getCacheKey(uri);

        return "";
    }

    /** Broadcast that a save file was loaded from disk. */
    final void broadcastLoaded(String filename) {
        // send broadcast that the file has been loaded
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // send broadcast that the operation was cancelled
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcast an error for a specific file key or path. */
    final void broadcastErrorMessage(String filename, String error) {
        // send broadcast that an error occurred
        Intent intent = new Intent();
        intent.setAction("net.example.quranmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.example.quranmp3.extra.ERROR_MESSAGE", error);
        intent.putExtra("net.example.quranmp3.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Merge a non-active save file into the current cache, then delete the source file.
     * Skips if the name is empty, the file was marked as not found, or it is the current file.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0)
            return;

        if (isNotFound(AudioCacheService.this, filename))
            return;

        if (filename.equals(currentFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.example.quranmp3.extra.FILENAME", filename);
        intent.putExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /** Make the cache of the given file current, saving the previous cache first when needed. */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0)
            return;

        // caches must have been created
        if (cache != null) {
            // dont make same cache current
            if (filename.equals(currentFile))
                return;

            // the current filename might be cleared although the cache is still active
            if (currentFile == null || currentFile.length() <= 0) {
                // could be loading another file into an existing cache
                activateCache(filename, true);
            } else {
                // save cache associated with current file
                saveCurrent();

                // activate new cache
                activateCache(filename, false);
            }
        } else
            activateCache(filename, false);
    }

    @Override
    public void onCreate() {
        // call base class
        super.onCreate();

        // get reference to local broadcast-manager, in order to send local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the handler for notifications
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create the notification channel (required for API26 and up)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // create main cache set when needed
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getCacheCapacity(), deleteListener);

        // listen for status changes
        cache.statusListener = cacheStatusListener;

        // listen for downloader broadcasts
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.example.quranmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.example.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.example.quranmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.example.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.example.quranmp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.example.quranmp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // call base class
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy() {
        // release fileDownloader receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // release audio cache saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // release audio cache loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // release audio cache updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache one last time
        saveIfChanged();

        // disassociate with external objects
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // release cache
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true when onRebind should be called for new clients
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get broadcast action
            String action = intent.getAction();

            if ("net.example.quranmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

                // only if this is the broadcast we're waiting for
                if (filename != null && filename.equals(savingFile)) {
                    // remember when the cache was saved
                    lastSaveTime = System.currentTimeMillis();

                    // notify that file was saved
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("net.example.quranmp3.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("net.example.quranmp3.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(statusIntent);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

                // only if this is the broadcast we're waiting for
                if (filename != null && filename.equals(savingFile)) {
                    // notify that saving was cancelled
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

                // only if this is the broadcast we're waiting for
                if (filename != null && filename.equals(savingFile)) {
                    // notify that saving failed
                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get broadcast action
            String action = intent.getAction();

            if ("net.example.quranmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge into current, and delete saved file

                        // dont do anything if file is current/active
                        if (filename.equals(currentFile))
                            return;

                        // get the cache for the file
                        AudioCacheMap newCache = getCache(filename);
                        if (newCache != null) {
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheStatusListener;
                                if (newCache != cache && cache != null)
                                    newCache.mergeFrom(cache);
                                cache = newCache;

                                registerCache(currentFile, cache);
                            }

                            // delete the file
                            File path = getFileStreamPath(filename);
                            String filepath = path.getAbsolutePath();
                            if (path.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(result -> {
                                    if (!result) {
                                        // report that the file could not be deleted
                                        broadcastErrorMessage(filepath, getString(R.string.unable_to_delete_file, filepath));
                                    }
                                });
                                deleteTask.execute(filepath);
                            }

                            // indicate that file was not found
                            markNotFound(AudioCacheService.this, filename);

                            // remove cache for the file
                            if (caches != null)
                                caches.remove(filename);

                            lastChangeTime = System.currentTimeMillis();

                            // notify that file was loaded
                            broadcastLoaded(filename);
                        }
                    } else {
                        // only if this is the broadcast we're waiting for
                        if (filename.equals(currentFile)) {
                            // make loaded file active
                            activateCache(filename, true);

                            if (filename.equals(pendingFile))
                                pendingFile = "";

                            lastChangeTime = System.currentTimeMillis();

                            // notify that file was loaded
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

                // only if this is the broadcast we're waiting for
                if (filename != null && filename.equals(loadingFile)) {
                    // notify that loading was cancelled
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } else if ("net.example.quranmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

                // indicate that file was not found
                boolean mergeAndDelete = intent.getBooleanExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // only if this is the broadcast we're waiting for
                    if (filename != null && filename.equals(loadingFile)) {
                        // notify that the file is bad
                        broadcastError();

                        loadingFile = "";
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.example.quranmp3.extra.FILENAME");

                // only if this is the broadcast we're waiting for
                boolean mergeAndDelete = intent.getBooleanExtra("net.example.quranmp3.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        // notify that the file is bad
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get broadcast action
            String action = intent.getAction();

            // check whether the download belongs to the current cache
            String filename = intent.getStringExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME");
            boolean active = filename != null && filename.equals(currentFile);

            // file is being downloaded
            if ("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!active && !cache.isDownloaded(uri)))
                    return;

                String path = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");

                // set status
                cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                // track pending download
                trackDownload(uri);

                // notify that file is downloading
                Intent statusIntent = new Intent();
                statusIntent.setAction("net.example.quranmp3.AudioCache.broadcast.DOWNLOADING");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("net.example.quranmp3.extra.FROM_URI", uri);
                statusIntent.putExtra("net.example.quranmp3.extra.TO_PATH", path);

                localBroadcastManager.sendBroadcast(statusIntent);
            }

            // file has been downloaded
            if ("net.example.quranmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;

                if (active || cache.isDownloaded(uri)) {
                    String filepath = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");

                    // if downloading is complete, mark it as protected
                    cache.setProtected(uri, true);

                    // set status
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    // start autoplay when requested
                    boolean autoplay = intent.getBooleanExtra("net.example.quranmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // initiate autoplay of the track
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // check if amount of pending download's has gone to zero
                    boolean running = active || isPending(uri);
                    if (running) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }

                    // notify that the file is downloaded
                    broadcastDownloaded(uri, filepath);

                    if (running) {
                        foregroundCount--;

                        // stop running in the foreground
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // file is not being downloaded into the current cache
                if (!active) {
                    String path = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");

                    // copy to the appropriate cache
                    if (uri != null && uri.length() > 0 && path != null && path.length() > 0 && filename != null && filename.length() > 0) {
                        Intent updaterIntent = new Intent("net.example.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // extras used for broadcast
                        updaterIntent.putExtras(intent.getExtras());

                        // audio file cache for which to set downloaded
                        updaterIntent.putExtra("net.example.quranmp3.extra.AUDIO_CACHE_FILENAME", filename);

                        // which URI has been downloaded
                        updaterIntent.putExtra("net.example.quranmp3.extra.KEY", uri);

                        // file path of the downloaded file
                        updaterIntent.putExtra("net.example.quranmp3.extra.PATH", path);

                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // download progress
            if ("net.example.quranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!active && !cache.isDownloaded(uri)))
                    return;

                // bytes already downloaded
                long progress = intent.getLongExtra("net.example.quranmp3.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("net.example.quranmp3.extra.TOTAL_BYTES", 0);

                // strip out only the original filename
                String tofile = intent.getStringExtra("net.example.quranmp3.extra.TO_PATH");
                String filetitle = "";
                if (tofile != null) {
                    filetitle = tofile;
                    int pos = filetitle.lastIndexOf('/');
                    if (pos < 0)
                        pos = filetitle.lastIndexOf('\\');
                    if (pos >= 0)
                        filetitle = filetitle.substring(pos + 1);
                }

                // broadcast is notification so user can see the progress of download
                Notification progressNotification =
                        getNotificationBuilder()
                                .setContentText(filetitle) // indicate which file is being downloaded
                                .setProgress((int) total, (int) progress, false) // show progress
                                .build();
                notificationManager.notify(FOREGROUND_NOTIFICATION, progressNotification);
            }

            if ("net.example.quranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!active && !cache.isDownloaded(uri)))
                    return;

                // set status
                cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                // check if amount of pending download's has gone to zero
                boolean running = active || isPending(uri);
                if (running) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;

                    // stop running in the foreground
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }

            if ("net.example.quranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.example.quranmp3.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!active && !cache.isDownloaded(uri)))
                    return;

                // set status
                cache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                String message = intent.getStringExtra("net.example.quranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // notify about the error
                    broadcastErrorMessage(uri, message);
                } else
                    broadcastError();

                // check if amount of pending download's has gone to zero
                boolean running = active || isPending(uri);
                if (running) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;

                    // stop running in the foreground
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get broadcast action
            String action = intent.getAction();

            if ("net.example.quranmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.example.quranmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.example.quranmp3.extra.PATH");

                    // start autoplay when requested
                    boolean autoplay = intent.getBooleanExtra("net.example.quranmp3.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // initiate autoplay of the download
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.example.quranmp3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // check if amount of pending download's has gone to zero
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        foregroundCount--;

                        // stop running in the foreground
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // notify that the file is downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.example.quranmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    // check if amount of pending download's has gone to zero
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;

                        // stop running in the foreground
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.example.quranmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.example.quranmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    // check if amount of pending download's has gone to zero
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        foregroundCount--;

                        // stop running in the foreground
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
