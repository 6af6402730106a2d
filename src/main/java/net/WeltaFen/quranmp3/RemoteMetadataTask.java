package net.WeltaFen.quranmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote audio file, given its URL. */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            TrackMetadata metadata = readTags(retriever);
            if (metadata != TrackMetadata.empty()) {
                metadata.serverStatus = 1;  //  The server answered
            }
            return metadata;
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
