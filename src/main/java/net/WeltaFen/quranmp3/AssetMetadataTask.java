package net.WeltaFen.quranmp3;

/** SKELETON: to be written. */
public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        return TrackMetadata.empty();
    }
}
