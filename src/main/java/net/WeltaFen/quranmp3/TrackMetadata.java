package net.WeltaFen.quranmp3;

/** SKELETON: what a track's metadata holds (tags of a file, status of a live stream). */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String streamTitle;
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
