/*
 * A mutable record of one cached track whose fields are read and set directly. A new item starts
 * as NONE with an empty file name, not downloaded, at position 0.
 */
package com.lorrerel.rashed_almajid2;

/**
 * One entry of an AudioCacheMap: the state of a track's url in the cache, the name of its file in
 * the cache folder, whether that file holds the whole download, and the position the screens keep
 * with it (they reset it to 0 when a track starts over).
 */
public class CacheItem {
    /**
     * AudioCacheService broadcasts the constant's name, so a name is part of what listeners receive.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, ERROR, CANCELLED
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        // Returns a new object on each call, so a caller may change it without affecting anyone
        // else.
        return new CacheItem();
    }
}
