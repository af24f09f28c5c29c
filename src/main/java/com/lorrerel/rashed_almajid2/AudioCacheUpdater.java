/*
 * Handles only ACTION_SET_DOWNLOADED; any other action is dropped without a broadcast. The map it
 * changes is the one registered with AudioCacheService if there is one, otherwise a new map loaded
 * from the private file, so a live cache sees the change in memory as well as on disk. Once the
 * action is recognized, one broadcast follows.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache other than the selected one: marks KEY downloaded
 * at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else its saved file) and saves that
 * file, as a foreground service. Reports SAVED, CANCELLED or ERROR by local broadcast with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.lorrerel.rashed_almajid2.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorrerel.rashed_almajid2.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.lorrerel.rashed_almajid2.extra.KEY";
    private static final String EXTRA_PATH = "com.lorrerel.rashed_almajid2.extra.PATH";

    /**
     * onDestroy cancels the update that is running.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null)
            cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Each request gets a fresh token, so a cancel from onDestroy reaches only the request
        // that is running.
        cancelSignal = new CancelToken();
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // This map is registered nowhere, so the changes made to it live only in the file
                // it saves.
                cache = new AudioCacheMap(null);
                try {
                    cache.load(this, filename, cancelSignal);
                } catch (FileNotFoundException e) {
                    // A cache that was never saved starts empty.
                }
            }
            // Path, flag and state are set in that order. setDownloaded with true never deletes a
            // file, and setState then tells the map's statusListener, which a freshly loaded map
            // does not have.
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // A cancelled load holds only part of the file, so it is not saved over it.
            if (!cancelSignal.isCancelled() && cache.save(this, filename, cancelSignal))
                action = BROADCAST_SAVED;
            else
                action = BROADCAST_CANCELLED;
        } catch (IOException e) {
            // An IOException from load or save leaves the action as ERROR; a missing file does
            // not, because it is caught above.
            e.printStackTrace();
        }
        Intent bintent = new Intent(action);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras, key and path included, go back with the result.
        bintent.putExtras(intent);
        broadcastManager.sendBroadcast(bintent);
    }
}
