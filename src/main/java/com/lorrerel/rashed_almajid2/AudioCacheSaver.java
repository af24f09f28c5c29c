/*
 * Runs on IntentService's worker thread, one request at a time. It looks up the live map through
 * AudioCacheService.getCache by the file name in the request, saves it with a fresh CancelToken,
 * and sends one broadcast whatever the outcome. The service goes foreground in onCreate with the
 * shared cache notification. onDestroy signals the running save to stop before its next entry.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to the private file of that name,
 * as a foreground service, and reports SAVED, CANCELLED or ERROR by local broadcast with the
 * request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.extra.FILENAME";

    /**
     * onDestroy cancels the save that is running.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground writers, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Going foreground here, before any intent is handled, keeps the notification up for the
        // whole time requests are handled.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null)
            cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays the action when no map is registered under that name or when the save throws
        // IOException.
        String action = BROADCAST_ERROR;
        if (cache != null) {
            cancelSignal = new CancelToken();
            try {
                // save returns false only after a cancel, and that maps to CANCELLED.
                action = cache.save(this, filename, cancelSignal) ? BROADCAST_SAVED : BROADCAST_CANCELLED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent bintent = new Intent(action);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, the file name included, lets receivers tell which save
        // finished.
        bintent.putExtras(intent);
        broadcastManager.sendBroadcast(bintent);
    }
}
