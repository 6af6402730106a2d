/*
 * Supplies MetadataTask with a data source taken from an asset file descriptor. It passes the
 * descriptor's offset and length, because a bundled asset is a slice of the packed app file. The
 * descriptor is closed afterwards, even when setDataSource throws.
 */
package net.WeltaFen.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file bundled in the app's assets. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
