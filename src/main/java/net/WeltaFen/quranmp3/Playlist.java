/*
 * Holds a playlist's tracks with a current index and a shuffle permutation, and steps the current
 * index through them in sequential or shuffled order under a repeat mode. PlaylistBuilder turns
 * parallel arrays of entries (file, title, description, type) into tracks. It expands each FEED
 * entry by downloading and parsing its RSS, and can be cancelled from another thread. PlaylistFile
 * writes the playlist, with its save time, as JSON into a private app file and reads it back
 * through toJson and fromJson. A current index of -1 means no current track.
 */
package net.WeltaFen.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** A list of tracks built from the entries of a screen's resource arrays, its play order and its current track. */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the track only when it completes; a manual step still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current track moves on: a user's step, or the end of the track. */
    public enum TrackAdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public enum ExpandMode { MANUAL }

    /**
     * Compared by isSamePlaylist; two playlists with null ids count as the same.
     */
    public String id;
    public String title;
    /** Asset sub-folder of bundled tracks. */
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved by enum name and restored with valueOf, so renaming a constant makes older files
     * unreadable.
     */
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
    /**
     * files, titles, descriptions and trackTypes are parallel: entry i of each describes the same
     * source entry.
     */
    public ArrayList<String> titles = new ArrayList<>();
    public ArrayList<String> descriptions = new ArrayList<>();
    public ArrayList<String> trackTypes = new ArrayList<>();

    /**
     * Filled only by PlaylistBuilder.build() and fromJson.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<>();
    /** The play order in SHUFFLE mode: track indexes. */
    private ArrayList<Integer> shuffleOrder = new ArrayList<>();
    private int currentIndex = -1;

    /** True when an entry of the arrays is a feed, to be expanded into its items. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array; a FEED entry whose file is empty does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public static void initialize() {
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null, so getCurrentItem() is null when no track
        // is current.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never reported as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The track index at a place of the play order. */
    private int trackAt(int position) {
        // In SHUFFLE, position p maps to shuffleOrder[p]; with order [2,0,1], position 0 plays
        // track 2. In SEQUENTIAL a position is the track index itself.
        return playbackOrder == PlaybackOrder.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /** The place of a track in the play order. */
    private int positionOf(int index) {
        // The inverse of trackAt: with order [2,0,1], track 0 sits at position 1.
        return playbackOrder == PlaybackOrder.SHUFFLE ? shuffleOrder.indexOf(index) : index;
    }

    public void moveToPrevious() {
        if (tracks.isEmpty()) {
            return;
        }
        // With no current track the position starts from 0, so stepping back gives -1 and takes
        // the wrap branch. For example, with 3 tracks and the first in play order current,
        // position -1 becomes 2 under ALL_TRACKS; otherwise it stays at 0.
        int position = (currentIndex == -1 ? 0 : positionOf(currentIndex)) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    public void moveToNext(TrackAdvanceReason reason) {
        // ONE_TRACK repeats by leaving the index unchanged when a track completes.
        if (reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        // With no current track the position becomes 0, the first in play order.
        int position = (currentIndex == -1 ? -1 : positionOf(currentIndex)) + 1;
        if (position >= tracks.size()) {
            // Past the end, OFF and ONE_TRACK clear the current track and ALL_TRACKS wraps to
            // position 0. For example, with 3 tracks at position 2, the next position is 3, which
            // clears or wraps. An empty list always clears.
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isEqualTo(Object other) {
        // Sizes must match, and tracks are compared pairwise in stored order, not play order.
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(tracks.get(i), ((Playlist) other).tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Returns the first match by isSameTrack, or -1.
            if (tracks.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Exact string match; tracks with a null uri are skipped, so a null uri gives -1.
            if (tracks.get(i).uri != null && tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? tracks.get(index).uri : null;
    }

    public void shuffle() {
        // Builds a fresh permutation of 0..n-1 and replaces the old one wholesale, so each track
        // appears once. For example, 3 tracks may give [2,0,1].
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    public boolean hasSameShuffleOrder(Playlist other) {
        // Compares the permutations element by element, so orders of different lengths never
        // match.
        return other != null && shuffleOrder.equals(other.shuffleOrder);
    }

    private JSONObject toJson() throws JSONException {
        // org.json drops a key whose value is null, so a null source or expandMode leaves no key.
        // fromJson tests for that key with has().
        JSONObject json = new JSONObject()
                .put("id", id).put("title", title).put("folder", folder)
                .put("playbackOrder", playbackOrder.name()).put("repeatMode", repeatMode.name())
                .put("playerState", playerState.name())
                .put("source", source == null ? null : source.name())
                .put("expandMode", expandMode == null ? null : expandMode.name())
                .put("ownerClassName", ownerClassName).put("episodeClass", episodeClass)
                .put("description", description).put("link", link).put("author", author)
                .put("imageUrl", imageUrl).put("language", language)
                .put("files", new JSONArray(files)).put("titles", new JSONArray(titles))
                .put("descriptions", new JSONArray(descriptions)).put("trackTypes", new JSONArray(trackTypes))
                .put("shuffleOrder", new JSONArray(shuffleOrder)).put("currentIndex", currentIndex);
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            // Each track keeps its uri, text fields and type; the type is saved by enum name.
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("artist", item.artist).put("album", item.album).put("description", item.description)
                    .put("year", item.year).put("releaseDate", item.releaseDate).put("type", item.type.name()));
        }
        return json.put("tracks", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback brings keys that were dropped as null back as null.
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.folder = json.optString("folder", null);
        // These keys are required; an unknown enum name throws IllegalArgumentException, which
        // PlaylistFile.load turns into an IOException.
        playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        playlist.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
        playlist.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.episodeClass = json.optString("episodeClass", null);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.language = json.optString("language", null);
        readStrings(json.getJSONArray("files"), playlist.files);
        readStrings(json.getJSONArray("titles"), playlist.titles);
        readStrings(json.getJSONArray("descriptions"), playlist.descriptions);
        readStrings(json.getJSONArray("trackTypes"), playlist.trackTypes);
        JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            // The constructor takes uri, title, description and type; the remaining fields are set
            // afterwards.
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            item.releaseDate = o.optString("releaseDate", null);
            playlist.tracks.add(item);
        }
        JSONArray order = json.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) {
            playlist.shuffleOrder.add(order.getInt(i));
        }
        // Restored as saved, without a check against the track count.
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    private static void readStrings(JSONArray array, List<String> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getString(i));
        }
    }

    /** Gathers the fields and entries of a playlist; build() turns the entries into tracks, fetching the feeds. */
    public static class PlaylistBuilder {
        public String id;
        public String title;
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

        /**
         * Volatile because cancel() and the status getters may run on a thread other than the one
         * in build().
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean building;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                this.files.add(files[i]);
                this.titles.add(titles[i]);
                this.descriptions.add(descriptions[i]);
                this.trackTypes.add(trackTypes[i]);
            }
            return this;
        }

        /** The playlist, or null when it was cancelled or a feed could not be read. */
        public Playlist build() {
            // started stays true once build() begins, so isPending() is false from then on.
            started = true;
            building = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.playbackOrder = playbackOrder;
                playlist.repeatMode = repeatMode;
                playlist.source = source;
                playlist.expandMode = expandMode;
                playlist.ownerClassName = ownerClassName;
                playlist.episodeClass = episodeClass;
                playlist.description = description;
                playlist.link = link;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.language = language;
                playlist.files.addAll(files);
                playlist.titles.addAll(titles);
                playlist.descriptions.addAll(descriptions);
                playlist.trackTypes.addAll(trackTypes);
                // cancelled is checked before each entry, so a cancel skips every remaining entry.
                for (int i = 0; i < files.size() && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes.get(i));
                    if (type != AudioItem.TrackType.FEED) {
                        playlist.tracks.add(new AudioItem(files.get(i), titles.get(i), descriptions.get(i), type));
                    } else if (!readFeed(files.get(i), playlist)) {
                        return null;
                    }
                }
                playlist.shuffle();    //  the order followed once playbackOrder is SHUFFLE, whoever sets it
                // A cancel that arrives during the last entry still yields null.
                return cancelled ? null : playlist;
            } finally {
                // building is cleared whether build() returns a playlist, returns null or throws.
                building = false;
            }
        }

        /** Adds the items of an RSS feed as tracks, and its channel's details where the playlist has none. */
        private boolean readFeed(String url, Playlist playlist) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Stored so cancel() on another thread can disconnect it.
                this.connection = connection;
                // Any status outside 2xx fails the feed: 404 / 100 is 4, while 204 / 100 is 2 and
                // passes.
                if (cancelled || connection.getResponseCode() / 100 != 2) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the document.
                    parser.setInput(in, null);
                    AudioItem item = null;
                    boolean inImage = false;
                    // Collects every TEXT event since the latest start tag, since one element's
                    // text may arrive in several events; END_TAG trims it.
                    String text = "";
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            text = "";
                            if ("item".equals(name)) {
                                // An item starts with an empty title and description and no uri;
                                // its enclosure's url attribute sets the uri.
                                item = new AudioItem(null, "", "", AudioItem.TrackType.FILE);
                            } else if ("image".equals(name)) {
                                inImage = true;
                            } else if ("enclosure".equals(name) && item != null) {
                                item.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT) {
                            text += parser.getText();
                        } else if (event == XmlPullParser.END_TAG) {
                            text = text.trim();
                            if ("item".equals(name)) {
                                // Items without an enclosure url are dropped.
                                if (item != null && item.uri != null) {
                                    playlist.tracks.add(item);
                                }
                                item = null;
                            } else if ("image".equals(name)) {
                                inImage = false;
                            } else if (item != null) {
                                if ("title".equals(name)) {
                                    item.title = text;
                                } else if ("description".equals(name)) {
                                    item.description = text;
                                } else if ("pubDate".equals(name)) {
                                    item.releaseDate = text;
                                    // DateParser gives the epoch for a date it cannot read, which
                                    // counts here as no year. A readable pubDate yields its
                                    // four-digit year.
                                    Date date = DateParser.parse(text);
                                    item.year = date.getTime() == 0 ? null
                                            : new SimpleDateFormat("yyyy", Locale.US).format(date);
                                }
                            } else if (inImage) {
                                // The channel image's url is taken only inside <image>, and only
                                // while the playlist has none, so the first one wins.
                                if ("url".equals(name) && isEmpty(playlist.imageUrl)) {
                                    playlist.imageUrl = text;
                                }
                            } else if ("description".equals(name) && isEmpty(playlist.description)) {
                                playlist.description = text;
                            } else if ("link".equals(name) && isEmpty(playlist.link)) {
                                playlist.link = text;
                            } else if (("itunes:author".equals(name) || "author".equals(name)) && isEmpty(playlist.author)) {
                                playlist.author = text;
                            } else if ("language".equals(name) && isEmpty(playlist.language)) {
                                playlist.language = text;
                            }
                        }
                    }
                } finally {
                    in.close();
                }
                // A cancel during parsing still reports failure.
                return !cancelled;
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                //  cancel() cuts the connection off, which may fail the reading thread either way
                if (!cancelled) {
                    e.printStackTrace();
                }
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private static boolean isEmpty(String s) {
            return s == null || s.length() == 0;
        }

        /** Stops the build, from any thread; a feed being read is cut off. */
        public void cancel() {
            cancelled = true;
            // Read once into a local because another thread may replace the field between the
            // check and the call.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not built yet. */
        public boolean isPending() {
            // True only before build() starts and while no cancel has come.
            return !started && !cancelled;
        }

        public boolean isBuilding() {
            return building;
        }
    }

    /** Saves a playlist to, or loads it from, a JSON file of the app's files folder. */
    public static class PlaylistFile {

        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED state set from another thread is seen by a load or save already
         * running.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; throws FileNotFoundException if there is none, IOException if it can't be read. */
        public void load(Context context, String filename) throws IOException {
            // A cancelled file is not read, and load() returns without throwing.
            if (state == LoadState.CANCELLED) {
                return;
            }
            state = LoadState.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8);
                try {
                    char[] buffer = new char[8192];
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        // Checked once per 8 KB of characters; a cancel returns with state
                        // CANCELLED and the playlist unchanged.
                        if (state == LoadState.CANCELLED) {
                            return;
                        }
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                // The file holds an object with "timestamp" (ms) and "playlist" (the toJson form).
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
                // A cancel during parsing keeps CANCELLED, even though the playlist has been
                // replaced.
                if (state == LoadState.LOADING) {
                    state = LoadState.LOADED;
                }
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException("unreadable playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (state == LoadState.CANCELLED) {
                // InterruptedIOException lets callers tell a cancel from a write failure.
                throw new InterruptedIOException("cancelled");
            }
            state = LoadState.SAVING;
            try {
                long now = System.currentTimeMillis();
                byte[] data = new JSONObject().put("timestamp", now).put("playlist", playlist.toJson())
                        .toString().getBytes(StandardCharsets.UTF_8);
                // A second check after the data is built, before openFileOutput truncates the
                // existing file.
                if (state == LoadState.CANCELLED) {
                    throw new InterruptedIOException("cancelled");
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                // Set only after a successful write, to the same value written into the file.
                timestamp = now;
                state = LoadState.SAVED;
            } catch (IOException e) {
                // The cancel thrown above is an IOException too, and this keeps its CANCELLED
                // state.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.ERROR;
                }
                throw e;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }

        /**
         * Returns the playlist loaded or passed to the constructor, or null before either.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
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
