/*
 * Reads the cache's two switches from preferences held in a static field. A missing field or a
 * missing key reads as true.
 */
package com.lorrerel.rashed_almajid2;

import android.content.SharedPreferences;

/**
 * The two settings the cache follows, kept in the app's default SharedPreferences. Both default to
 * true: tracks are downloaded into the cache and their files kept, and entries left queued are
 * downloaded again. AudioCacheService hands the preferences on when it is created; until then the
 * defaults apply.
 */
public final class CacheSettings {
    public static final String KEY_CACHE_ENABLED = "cache_enabled";
    public static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";

    /**
     * Package-private and static, so the one value the service stores is shared by every caller.
     */
    static SharedPreferences preferences;

    /**
     * Whether tracks are downloaded into the cache and its files are kept.
     */
    public static boolean isCacheEnabled() {
        // Short-circuits on null, so callers never need the preferences to exist.
        return preferences == null || preferences.getBoolean(KEY_CACHE_ENABLED, true);
    }

    /**
     * Whether entries left queued are downloaded again.
     */
    public static boolean isAutoDownloadEnabled() {
        return preferences == null || preferences.getBoolean(KEY_AUTO_DOWNLOAD, true);
    }
}
