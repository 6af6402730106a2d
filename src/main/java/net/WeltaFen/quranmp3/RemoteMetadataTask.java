/*
 * Reads the tags of a remote audio file by handing its URL to the superclass's
 * MediaMetadataRetriever, and marks a result as coming from an answering server.
 */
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
        TrackMetadata metadata = super.doInBackground(params);
        // Only a result other than the one empty() returns is marked, so a failed read stays
        // unmarked.
        if (metadata != TrackMetadata.empty()) {
            metadata.serverStatus = 1;  //  The server answered
        }
        return metadata;
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        // Passes an empty request-header map to the retriever.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
