package net.WeltaFen.quranmp3;

import android.os.AsyncTask;

/** SKELETON: reads a track's metadata off the main thread and reports it (empty() when none). */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    protected final TrackInfoListener listener;

    protected MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.trackInfoReady(metadata != null ? metadata : TrackMetadata.empty());
    }
}
