package net.WeltaFen.quranmp3;

/** SKELETON: to be written. */
public class ShoutcastMetadataTask extends MetadataTask<String> {

    public ShoutcastMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
