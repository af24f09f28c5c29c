/*
 * Holds one playlist track and carries it between components as a Parcelable. Only type is fixed;
 * uri, title, description and the tag fields artist, album and year are public and can change
 * after creation. Two items count as the same track when their type, uri and title are equal;
 * description and tags take no part.
 */
package com.lorrerel.rashed_almajid2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a file, a URL, a live stream, or a
 * list (a playlist file at a URL) that the PlaylistExpander replaces by the tracks it names.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of track; a track-types array entry names it (case does not matter).
     */
    public enum ItemType {
        ASSET, FILE, URL, LIVE_STREAM, LIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static ItemType parse(String name) {
            // A null or empty name means ASSET. Otherwise the name is trimmed and upper-cased with
            // Locale.US, which keeps the result independent of the device language, so " url "
            // gives URL. An unknown name makes valueOf throw IllegalArgumentException.
            return name == null || name.length() == 0 ? ASSET : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Every call to empty() returns this same object.
     */
    private static final AudioItem EMPTY = new AudioItem(ItemType.ASSET, "", "", "");

    public final ItemType type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(ItemType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == ItemType.ASSET;
    }

    /** A track at a URL that is not a live stream, so it can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == ItemType.URL;
    }

    /** A web address that a share may name. */
    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean matches(AudioItem other) {
        // A null uri or title matches only a null on the other side.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri))
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and a non-null do not.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields go out in one fixed order that createFromParcel reads back in the same order;
        // the type travels as its name.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these four reads match the first four
            // writes.
            AudioItem item = new AudioItem(ItemType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
