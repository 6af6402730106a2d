package net.WeltaFen.quranmp3;

/** Receives a track's metadata once a MetadataTask has read it. */
public interface TrackInfoListener {
    void trackInfoReady(TrackMetadata metadata);
}
