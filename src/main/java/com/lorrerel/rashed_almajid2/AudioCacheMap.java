/*
 * Keeps per-url download state in a concurrent map and persists it in a fixed binary layout: an
 * int count, then for each entry its key, file name, state name, downloaded flag and progress.
 * load adds entries to whatever the map already holds. save encodes a copy taken first, so changes
 * made during the save are not in it. The setters create an entry on first use, so setting any
 * field starts tracking that url. Only bare file names are stored, and full paths are rebuilt
 * against getDirectory() on each call.
 */
package com.lorrerel.rashed_almajid2;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of downloaded tracks: each url maps to a CacheItem. A map is saved to and loaded from a
 * file in the app's private files; the tracks' files live in getDirectory(). Each state that is set
 * goes to statusListener, and each file the map deletes goes to deleteListener.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * A map that belongs to no service.
     */
    public static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    /**
     * This is set after construction by whoever wants updates; setState is the only method that
     * calls it.
     */
    public AudioCacheApi.StatusListener statusListener;
    public FileDeleteListener deleteListener;
    /**
     * A ConcurrentHashMap rejects null keys, so the setters throw on a null key while getItem
     * guards against it.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Adds the entries saved in the private file. A cancel stops the reading; what was read stays.
     */
    public void load(Context context, String file, CancelSignal signal) throws FileNotFoundException, IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            // The count heads the file, and each pass reads the five fields in the order save
            // writes them. An unknown state name makes valueOf throw IllegalArgumentException, and
            // a file shorter than its count throws EOFException; either way the entries already
            // read stay in the map.
            for (int count = in.readInt(); count > 0 && !signal.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // An entry read from the file replaces any in-memory entry with the same key.
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes every entry to the private file. After a cancel the file stays as it was and false is
     * returned.
     */
    public boolean save(Context context, String file, CancelSignal signal) throws IOException {
        // Copying first fixes the count written below to exactly the entries that follow it.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // The bytes are built in memory, so an exception before openFileOutput also leaves the old
        // file untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            if (signal.isCancelled())
                return false;
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        // MODE_PRIVATE replaces the file's old content with the encoded bytes.
        OutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(stream);
        } finally {
            stream.close();
        }
        return true;
    }

    /**
     * Takes the entries of other: each replaces this map's entry for its url, unless only this
     * map's entry holds a downloaded file.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // For example, if this map has a downloaded entry and other has a not-downloaded one
            // for the same url, this map's entry stays. In every other case other's entry wins,
            // and the same CacheItem object is then shared by both maps.
            if (mine == null || !mine.downloaded || entry.getValue().downloaded)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns null for a url the map does not track.
     */
    public CacheItem getItem(String key) {
        return key != null ? items.get(key) : null;
    }

    public CacheItem.CacheState getState(String key) {
        CacheItem item = getItem(key);
        // An untracked url reads as NONE, never null.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public boolean isTracked(String key) {
        return getItem(key) != null;
    }

    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item != null && item.downloaded;
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        // This is rebuilt on each call from the current external storage root.
        return new File(Environment.getExternalStorageDirectory(), "rashed_almajid2").getPath();
    }

    /**
     * A path in the cache folder for the url: its last segment, after the url's hash so that tracks
     * of the same name stay apart.
     */
    public String createPath(String key) {
        // For a url with no path the last segment is null, and only the hash is used. Example: a
        // key whose hashCode is 255 with last segment track.mp3 gives ff_track.mp3; a negative
        // hash gives eight hex digits, since toHexString treats it as unsigned.
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * The file of a tracked url, or, for any other key, the file of that name in the cache folder.
     */
    public String getPath(String key) {
        CacheItem item = getItem(key);
        // An untracked key is used as a file name as it stands, so a plain name resolves inside
        // the cache folder.
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    public void setPath(String key, String path) {
        // Only the last name of the path is kept, so getPath always resolves this entry inside
        // getDirectory().
        item(key).fileName = new File(path).getName();
    }

    public void setState(String key, CacheItem.CacheState state) {
        // The state is stored before the listener is told, so a listener that calls getState sees
        // the new value.
        item(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    /**
     * An entry that stops counting as downloaded while its file is still there loses the file: it
     * is deleted and reported to deleteListener.
     */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        // Only a change from true to false deletes anything; setting true, or false on an entry
        // never downloaded, touches no file.
        if (item.downloaded && !downloaded) {
            File file = new File(getPath(key));
            // A missing file, or a directory at that path, is skipped without telling
            // deleteListener.
            if (file.isFile()) {
                boolean deleted = file.delete();
                // The listener hears failed deletes too, with deleted false, and the entry still
                // becomes not downloaded.
                if (deleteListener != null)
                    deleteListener.onDeleted(key, file.getPath(), deleted);
            }
        }
        item.downloaded = downloaded;
    }

    public void setProgress(String key, int percent) {
        // The value is stored as given; nothing here keeps it within 0 to 100.
        item(key).progress = percent;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
