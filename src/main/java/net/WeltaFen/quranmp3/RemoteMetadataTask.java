package net.WeltaFen.quranmp3;

/** SKELETON: to be written. */
public class RemoteMetadataTask extends MetadataTask<String> {

    public RemoteMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
