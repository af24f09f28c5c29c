/*
 * Declares only the listener type through which a cache reports each state it sets, keyed by the
 * track's url.
 */
package com.lorrerel.rashed_almajid2;

/**
 * The cache as its clients see it: AudioCacheService implements it, and the screens keep the bound
 * service under this type.
 */
public interface AudioCacheApi {
    /**
     * Told each time a cache entry's state is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
