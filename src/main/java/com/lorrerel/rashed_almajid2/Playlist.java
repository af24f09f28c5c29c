/*
 * Keeps an album's tracks with a current position and moves through them in a circle.
 * PlaylistExpander collects tracks from parallel string arrays, fetching M3U lists when asked, and
 * its build method copies its public fields into a new Playlist by name through reflection.
 * PlaylistLoader writes a Playlist's public fields and tracks to a JSON file and reads them back
 * the same way, so the set of public instance fields is the saved format. Tracks live in a private
 * list that only the nested classes fill.
 */
package com.lorrerel.rashed_almajid2;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An album's tracks, in play order, with the current track and the repeat and shuffle modes. Its id
 * is a path such as "Audio567806/playlist_1"; the part before the last "/" is the asset folder of
 * its tracks.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Every public instance field here is copied by name from the expander and is written and read
     * as a JSON key of the same name by PlaylistLoader. Renaming or retyping one changes both.
     */
    public String id;
    public String name;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Not checked on assignment. Readers go through isValidIndex or getCurrentItem, and build
     * resets it to 0 when it is out of range.
     */
    public int currentIndex;
    /** Details of the playlist that the managers carry from a loaded playlist into its expansion. */
    public String album, albumName, annotation, artist, artistDirectoryUrl, artistName, artwork, author, autoPlay,
            baseName, category, coverImage, creator, currentTrack, description, descriptions, directory, extension,
            extras, fileNamePattern, fileType, files, genre, image, imageUrl, info, language, lastUpdated, link,
            m3uLink, mediaType, notes, options, owner, parentDir, position, repeat, settings, shuffle, source,
            sourceUri, sourceUrl, timestamp, titlePrefix, titles, trackTypes, urlPrefix, urlSuffix, version, year;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.fromJson, and reordered only by
     * shuffle.
     */
    private final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // Takes everything before the last slash: id "a/b/c" gives folder "a/b". An id with no
        // slash, or with only a leading one, leaves folder null.
        if (id != null && id.lastIndexOf('/') > 0) {
            folder = id.substring(0, id.lastIndexOf('/'));
        }
    }

    /** True when the bundled track arrays hold a list (a playlist file at a URL) to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        final String[] types = context.getResources().getStringArray(typesRes);
        final String[] files = context.getResources().getStringArray(filesRes);
        // The arrays are paired by index up to the shorter one, and a LIST entry with an empty
        // file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.ItemType.parse(types[i]) == AudioItem.ItemType.LIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its playlist with the service's; a playlist holds nothing to check. */
    public static void checkConsistency() {
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        // An out-of-range index, including any index into an empty list, gives AudioItem.empty()
        // instead of throwing.
        return isValidIndex(currentIndex) ? items.get(currentIndex) : AudioItem.empty();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.matches rather than equals, and returns the first matching
            // track.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Uses exact string comparison. Tracks without a uri are skipped, and a null argument
            // never matches.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        // Throws as List.get does for an index out of range.
        return items.get(index).uri;
    }

    /** Moves to the following track, from the last back to the first. */
    public void next(AdvanceReason reason) {
        if (items.size() > 0) {
            // Wraps around: the last of three tracks, index 2, goes to 0. An empty list leaves the
            // index as it is.
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** Moves to the track before, from the first to the last. */
    public void previous() {
        if (items.size() > 0) {
            // Adding the size first keeps the sum non-negative: index 0 of 3 gives (0+3-1)%3 = 2.
            currentIndex = (currentIndex + items.size() - 1) % items.size();
        }
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        // List.indexOf compares with equals. When the current track is not found, -1 becomes 0 and
        // the first track is made current.
        currentIndex = Math.max(0, items.indexOf(current));
    }

    /** The same playlist: the same id and the same tracks, in any order. */
    public boolean matches(Playlist other) {
        // Size and id are compared first, with the id check null-safe, so the per-track search
        // runs only when those agree.
        if (other == null || other.size() != size() || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        for (AudioItem item : items) {
            // Only presence is checked and duplicates are not counted, so [a, a, b] matches [a, b,
            // b].
            if (other.indexOf(item) < 0) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist with its tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (!matches(other)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // matches has already made the sizes equal, so other.items.get(i) stays in range.
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Copies each public field that both objects have, with the same name and type. */
    private static void copyFields(Object from, Object to) {
        // getFields lists only public fields, so private ones such as items are never copied, and
        // a field that is missing or has another type on the target is skipped. From an expander
        // this leaves out loadMode and activityClassName, and folder stays as the constructor set
        // it.
        for (Field field : from.getClass().getFields()) {
            try {
                final Field target = to.getClass().getField(field.getName());
                if (target.getType() == field.getType() && !Modifier.isStatic(field.getModifiers())) {
                    target.set(to, field.get(from));
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // a field the other side lacks
            }
        }
    }

    /**
     * Builds a playlist: on a screen from the album's bundled track arrays (lists left to the
     * manager), and in a manager's worker from the same arrays, fetching each list's tracks.
     * {@link #cancel()} may be called from another thread while {@link #expand} runs.
     */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public String activityClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex;
        public String album, albumName, annotation, artist, artistDirectoryUrl, artistName, artwork, author, autoPlay,
                baseName, category, coverImage, creator, currentTrack, description, descriptions, directory, extension,
                extras, fileNamePattern, fileType, files, genre, image, imageUrl, info, language, lastUpdated, link,
                m3uLink, mediaType, notes, options, owner, parentDir, position, repeat, settings, shuffle, source,
                sourceUri, sourceUrl, timestamp, titlePrefix, titles, trackTypes, urlPrefix, urlSuffix, version, year;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * running, done and cancelled are volatile so that another thread sees expand's progress
         * and a cancel.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * Held only while readList reads, so cancel() on another thread can disconnect the list
         * being fetched.
         */
        private volatile HttpURLConnection connection;

        /**
         * Leaves id and name null, so build makes a playlist with no id and no folder unless the
         * public fields are set first.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the bundled tracks; lists stay for the manager to expand. */
        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            final Resources resources = context.getResources();
            try {
                // expandLists is false, so LIST entries are dropped rather than added.
                add(resources.getStringArray(files), resources.getStringArray(titles),
                        resources.getStringArray(descriptions), resources.getStringArray(types), false);
            } catch (IOException e) {
                // no list is read here
            }
            return this;
        }

        /** Adds the tracks, reading each list's playlist file from its URL. Runs on a worker thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // isPending is true only until expand starts or cancel is called. done stays true
            // afterwards, even on failure.
            running = true;
            try {
                add(files, titles, descriptions, trackTypes, true);
            } catch (IOException e) {
                e.printStackTrace();
                // Tracks added before the failure stay, but build will return null.
                failed = true;
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandLists)
                throws IOException {
            // A cancel stops the loop between entries and keeps what was added. files decides the
            // count, and shorter parallel arrays fall back: no type gives parse(null), no title
            // gives the file string, and no description gives an empty string.
            for (int i = 0; i < files.length && !cancelled; i++) {
                final AudioItem.ItemType type = AudioItem.ItemType.parse(i < types.length ? types[i] : null);
                final String title = i < titles.length ? titles[i] : files[i];
                final String description = i < descriptions.length ? descriptions[i] : "";
                if (type != AudioItem.ItemType.LIST) {
                    items.add(new AudioItem(type, files[i], title, description));
                } else if (expandLists) {
                    readList(files[i], description);
                }
            }
        }

        /** Reads an M3U list: each line not starting with "#" names a track, "#EXTINF:length,title" its title. */
        private void readList(String url, String description) throws IOException {
            final HttpURLConnection list = (HttpURLConnection) new URL(url).openConnection();
            // Published before reading so that a cancel can disconnect it. An IOException from the
            // read ends expand as failed.
            connection = list;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(list.getInputStream(), "UTF-8"))) {
                String title = null;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    // "#EXTINF:215,Song" gives the title "Song", which the next track line uses
                    // and then clears.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        final String track = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(AudioItem.ItemType.URL, track,
                                title != null ? title : track.substring(track.lastIndexOf('/') + 1), description));
                        title = null;
                    }
                }
            } finally {
                list.disconnect();
                // Cleared so that a later cancel does not disconnect a finished connection.
                connection = null;
            }
        }

        /** The playlist built, or null when a list could not be read. */
        public Playlist build() {
            // A cancel that ends the loops without an IOException leaves failed false, so build
            // returns the tracks gathered so far.
            if (failed) {
                return null;
            }
            // The id passed here fixes folder, since the expander has no folder field to copy.
            final Playlist playlist = new Playlist(id, name);
            copyFields(this, playlist);
            playlist.items.addAll(items);
            // With three tracks, a currentIndex of 5 becomes 0. With no tracks, 0 is kept even
            // though it is still invalid.
            if (!playlist.isValidIndex(playlist.currentIndex)) {
                playlist.currentIndex = 0;
            }
            return playlist;
        }

        public void cancel() {
            // The flag is set first so both loops stop. The connection is then read once into a
            // local, so the worker clearing it between the check and the use cannot cause a null.
            cancelled = true;
            final HttpURLConnection list = connection;
            if (list != null) {
                list.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to a JSON file of the app's files folder with the time of saving, and loads
     * it back. A load may be cancelled from another thread by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile because another thread may set CANCELLED while load runs.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it cannot be read. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                // The cancel is checked between 8 KiB chunks. A cancelled load returns with state
                // CANCELLED and playlist unchanged.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    text.write(buffer, 0, n);
                }
                if (state == LoadState.CANCELLED) {
                    return;
                }
                // The file holds {"savedAt": ms, "playlist": {...}}, as save writes it.
                final JSONObject saved = new JSONObject(text.toString("UTF-8"));
                timestamp = saved.getLong("savedAt");
                playlist = fromJson(saved.getJSONObject("playlist"));
            } catch (JSONException | IllegalAccessException | IllegalArgumentException e) {
                // Malformed JSON, an unknown enum name, or a value of the wrong type for its field
                // becomes an IOException, with state set to FAILED.
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                // Any failure to open or read, a missing file included, sets FAILED before it is
                // rethrown.
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel set during parsing keeps CANCELLED, even though playlist has already been
            // replaced.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        /** The playlist that {@link #load} read. */
        public Playlist read(Context context) {
            // Null until a load succeeds on a loader made without a playlist. Otherwise it is the
            // constructor's playlist or the last one loaded.
            return playlist;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException, IllegalAccessException {
            // Starts with no id and no folder; both come back from JSON keys when they were saved.
            final Playlist result = new Playlist(null, null);
            for (Field field : Playlist.class.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
                    final Object value = json.get(field.getName());
                    // Enum fields are stored as their names and restored with Enum.valueOf. Other
                    // values are set as JSONObject returns them, so a JSON number must suit the
                    // field's type.
                    field.set(result, field.getType().isEnum() ? Enum.valueOf((Class) field.getType(), (String) value) : value);
                }
            }
            final JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                // optString with a null fallback turns a missing key into null. save leaves out
                // null values, since JSONObject.put with null removes the key.
                final AudioItem item = new AudioItem(AudioItem.ItemType.valueOf(track.getString("type")),
                        track.optString("uri", null), track.optString("title", null), track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                result.items.add(item);
            }
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            // Needs a playlist, from the constructor or an earlier load. The file is replaced, not
            // appended to.
            state = LoadState.SAVING;
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                final JSONObject json = new JSONObject();
                for (Field field : Playlist.class.getFields()) {
                    // Null fields are skipped, so on load they keep the defaults of new
                    // Playlist(null, null).
                    final Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(playlist);
                    if (value != null) {
                        json.put(field.getName(), value instanceof Enum ? ((Enum) value).name() : value);
                    }
                }
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", tracks);
                // The time is taken just before writing, so savedAt is the moment of this save.
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject().put("savedAt", timestamp).put("playlist", json).toString().getBytes("UTF-8"));
                state = LoadState.DONE;
            } catch (JSONException | IllegalAccessException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }
    }
}
