/*
 * A Parcelable track whose uri decides where it is read from. An http or https URL is remote, and
 * a path starting with "/" or "file:" is a local file. Any other non-empty uri names an asset.
 * TrackType parses an entry's kind from a string and falls back to FILE. The shared EMPTY item
 * stands for no track and never matches any track in isSameTrack.
 */
package net.WeltaFen.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kind of an entry of a *_track_types array. */
    public enum TrackType {
        /** An audio file: an asset, a local file or a remote URL. */
        FILE,
        /** A live stream. */
        LIVE,
        /** A podcast feed, expanded into its episodes. */
        FEED;

        boolean isLive() {
            return this == LIVE;
        }

        /**
         * Matches the constant's name without regard to case. An unknown or null name gives FILE:
         * for example, "live" gives LIVE and "video" gives FILE.
         */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String description;
    public String year;
    public String releaseDate;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /** A file bundled in the app's assets. */
    boolean isAsset() {
        return uri != null && !"".equals(uri) && !isRemote() && !isLocalFile();
    }

    /** A shared track names its URL; a bundled or downloaded one can't be reached from elsewhere. */
    boolean shouldShareUri() {
        return isRemote();
    }

    boolean isSameTrack(AudioItem other) {
        // Requires the same uri and the same title, where two null titles count as equal. EMPTY
        // matches nothing, not even itself, so an empty current item never counts as the track in
        // play.
        return other != null && this != EMPTY && other != EMPTY
                && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Null-safe on a. A null b is turned down inside isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        description = in.readString();
        year = in.readString();
        releaseDate = in.readString();
        // The fields must be read in the order writeToParcel writes them. type travels as its enum
        // name, and valueOf throws on a name that is not a constant.
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(description);
        dest.writeString(year);
        dest.writeString(releaseDate);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
