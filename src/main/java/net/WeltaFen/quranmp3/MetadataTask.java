package net.WeltaFen.quranmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads a track's metadata off the main thread and reports it (empty() when none). */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    protected final TrackInfoListener listener;

    protected MetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** Reads the tags of the file that setDataSource hands to a retriever. */
    @Override
    protected TrackMetadata doInBackground(P... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Hands the file to the retriever; a task that reads no tags has none to hand. */
    protected void setDataSource(MediaMetadataRetriever retriever, P source) {
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.trackInfoReady(metadata != null ? metadata : TrackMetadata.empty());
    }

    /** The tags of the file the retriever has been given; empty() when it holds none. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        try {
            metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        } catch (NumberFormatException e) {
            metadata.bitrate = 0;
        }
        if (metadata.title == null && metadata.artist == null && metadata.album == null
                && metadata.year == null && bitrate == null) {
            return TrackMetadata.empty();
        }
        if (metadata.title != null && metadata.title.length() > 0) {
            metadata.streamTitle = metadata.artist != null && metadata.artist.length() > 0
                    ? metadata.artist + " - " + metadata.title : metadata.title;
        }
        return metadata;
    }
}
