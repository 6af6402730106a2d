package net.WeltaFen.quranmp3;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

/** SKELETON: the API is settled, the bodies are to be written. */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current track moves on: a user's step, or the end of the track. */
    public enum TrackAdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC, MANUAL }

    public enum ExpandMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    /** Asset sub-folder of bundled tracks. */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    public ExpandMode expandMode;
    public String ownerClassName;
    public String episodeClass;
    public String description;
    public String link;
    public String author;
    public String imageUrl;
    public String language;
    /** The entries (of the resource arrays) that the tracks were built from. */
    public ArrayList<String> files = new ArrayList<>();
    public ArrayList<String> titles = new ArrayList<>();
    public ArrayList<String> descriptions = new ArrayList<>();
    public ArrayList<String> trackTypes = new ArrayList<>();

    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        return false;
    }

    public static void initialize() {
    }

    public int size() {
        return 0;
    }

    public AudioItem getItem(int index) {
        return null;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public int getCurrentIndex() {
        return -1;
    }

    public void setCurrentIndex(int index) {
    }

    public boolean isCurrentIndex(int index) {
        return false;
    }

    public boolean isValidIndex(int index) {
        return false;
    }

    public void moveToPrevious() {
    }

    public void moveToNext(TrackAdvanceReason reason) {
    }

    public boolean isSamePlaylist(Playlist other) {
        return false;
    }

    public boolean isEqualTo(Object other) {
        return false;
    }

    public int indexOf(AudioItem item) {
        return -1;
    }

    public int indexOfUri(String uri) {
        return -1;
    }

    public String uriAt(int index) {
        return null;
    }

    public void shuffle() {
    }

    public boolean hasSameShuffleOrder(Playlist other) {
        return false;
    }

    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String folder;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistSource source;
        public ExpandMode expandMode;
        public String ownerClassName;
        public String episodeClass;
        public String description;
        public String link;
        public String author;
        public String imageUrl;
        public String language;
        public ArrayList<String> files = new ArrayList<>();
        public ArrayList<String> titles = new ArrayList<>();
        public ArrayList<String> descriptions = new ArrayList<>();
        public ArrayList<String> trackTypes = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            return this;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return this;
        }

        public Playlist build() {
            return new Playlist();
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }

        public boolean isPending() {
            return false;
        }

        public boolean isBuilding() {
            return false;
        }
    }

    public static class PlaylistFile {

        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms. */
        public long timestamp;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void save(Context context, String filename) throws IOException {
        }

        public Playlist getPlaylist(Context context) {
            return null;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
