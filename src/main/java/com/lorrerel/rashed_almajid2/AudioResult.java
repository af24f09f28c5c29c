/*
 * An immutable value of a stream's listener counts, bitrate and current song, which only code in
 * this package can build because the constructor is package-private.
 */
package com.lorrerel.rashed_almajid2;

/**
 * A live stream's status, as its server's status page gives it (see Downloads): online when status
 * is not 0, the current, unique, peak and most listeners, the bitrate and the song on air.
 * empty() is the one result that stands for none; callers compare it with ==.
 */
public class AudioResult {
    /**
     * Its fields look like an offline stream with no song, so only identity sets it apart from a
     * real result with the same values.
     */
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String title;

    AudioResult(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
            int bitrate, String title) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static AudioResult empty() {
        return EMPTY;
    }

    /** The song on air; never null. */
    public String getTitle() {
        return title;
    }
}
