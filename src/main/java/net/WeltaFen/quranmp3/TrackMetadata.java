package net.WeltaFen.quranmp3;

/** What a track's metadata holds: the tags of a file, or the status of a live stream's server. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public String title;
    public String artist;
    public String album;
    public String year;
    /** The song a live stream plays now; for a file, its tagged title (with the artist). */
    public String streamTitle;
    /** Non-zero when the server is online. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    /** No metadata: compared by reference. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
