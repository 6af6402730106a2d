/*
 * Runs download requests one at a time on the IntentService worker thread. Each request is dropped
 * if it was cancelled, or reported as done if its destination already exists. Otherwise it is
 * fetched over HTTP into a ".part" file, which is then renamed onto the destination. Cancel
 * requests are recorded in cancelTimes from onStartCommand, on the main thread, so a download
 * already running sees them between buffer reads. Every outcome goes out as a local broadcast
 * built by reply().
 */
package net.WeltaFen.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP into a temporary file next to its destination, which takes the
 * destination's name once complete. Reports through local broadcasts; a CANCEL action stops a queued or
 * running download of its uri.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "net.example.quranmp3.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "net.example.quranmp3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.example.quranmp3.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "net.example.quranmp3.extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.example.quranmp3.extra.AUDIO_CACHE_FILENAME";

    // time of the last cancel request for each uri
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** The file a download is written to until it is complete. */
    static String getTempPath(String toPath) {
        // For example, "/music/1.mp3" gives "/music/1.mp3.part". This keeps the temp file in the
        // destination's folder for the final renameTo.
        return toPath + ".part";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is seen at once, even while another download runs
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without a timestamp takes the current time, so it stops every request of
            // that uri stamped up to now.
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        // The cancel intent is still queued by the superclass; onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

        // A request without a timestamp gets 0, so any recorded cancel of its uri stops it,
        // whenever that cancel came.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }

        // keep an existing file unless told to overwrite it
        File file = new File(toPath);
        // An existing destination is reported as downloaded at once unless the overwrite extra is
        // true.
        if (file.exists() && !intent.getBooleanExtra("net.example.quranmp3.extra.OVERWRITE", false)) {
            broadcastDownloaded(intent);
            return;
        }

        broadcast(intent, "DOWNLOADING", null);

        File tempFile = new File(getTempPath(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("net.example.quranmp3.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            // Only status 200 is accepted. Any other code, such as 206 or 404, is thrown to the
            // catch below and becomes an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            // refuse a response of an unacceptable type
            String type = connection.getContentType();
            if (type != null) {
                // Parameters and case are dropped before comparing. For example, "Audio/MPEG;
                // charset=x" becomes "audio/mpeg", which is then looked up in the request's list
                // of refused types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("net.example.quranmp3.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType))
                    throw new IOException("unacceptable content type " + mimeType);
            }

            // An unknown length of -1 becomes 0, so progress broadcasts then carry a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long progress = 0;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per buffer read, so a cancel takes effect within one 8 KB
                    // chunk. The partial temp file is removed, and the finally blocks still close
                    // both streams and disconnect.
                    if (isCancelled(uri, timestamp)) {
                        out.close();
                        tempFile.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }

                    out.write(buffer, 0, count);
                    progress += count;
                    // One PROGRESS broadcast goes out per buffer read, carrying the running byte
                    // count.
                    broadcastProgress(intent, progress, total);
                }
            } finally {
                in.close();
                out.close();
            }

            // the complete file takes its name
            if (file.exists())
                file.delete();
            if (!tempFile.renameTo(file))
                throw new IOException("unable to rename " + tempFile + " to " + file);

            broadcastDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            // Any failure (HTTP status, refused type, stream error or failed rename) removes the
            // partial file. It then sends ERROR with a message built from the app's string
            // resource, the uri and the exception's message.
            tempFile.delete();
            broadcast(intent, "ERROR", getString(R.string.unable_to_download_file, uri, e.getMessage()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // The cancel wins only if it is not older than the request. For example, a cancel at 1000
        // stops a request stamped 900 or 1000, but not one stamped 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    // a broadcast with the uri, the destination and the cache filename of the request
    private Intent reply(Intent request, String name) {
        // The action ends in the outcome name: CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or
        // ERROR.
        Intent intent = new Intent("net.example.quranmp3.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = reply(request, name);
        if (errorMessage != null)
            intent.putExtra("net.example.quranmp3.extra.ERROR_MESSAGE", errorMessage);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent intent = reply(request, "PROGRESS");
        intent.putExtra("net.example.quranmp3.extra.PROGRESS_BYTES", progress);
        intent.putExtra("net.example.quranmp3.extra.TOTAL_BYTES", total);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // the downloaded broadcast carries all extras of the request (autoplay and its intent too)
    private void broadcastDownloaded(Intent request) {
        Intent intent = reply(request, "DOWNLOADED");
        // Copying every request extra also rewrites the uri, path and cache filename that reply()
        // set, with the same values.
        intent.putExtras(request);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
