/*
 * Loads an audio cache map from a named file on a background worker thread, stores it through
 * AudioCacheService.putCache, and reports the outcome as a local broadcast. Each load gets its own
 * cancel token, which is kept in a field so that a CANCEL request or onDestroy can signal it. Most
 * result broadcasts carry the original request's extras, so receivers can match a result to its
 * request.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Holds the token of the most recent load. A new load replaces it, and onDestroy clears it.
     */
    private CancelSignal cancelSignal;
    private LocalBroadcastManager broadcastManager;

    //
    // Broadcasts
    //
    public static final String BROADCAST_LOADED;
    public static final String BROADCAST_FILE_NOT_FOUND;
    public static final String BROADCAST_ERROR;
    public static final String BROADCAST_CANCELLED;
    private static final String ACTION_CANCEL;
    private static final String EXTRA_FILENAME;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if(cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String mapFilename = intent.getStringExtra(EXTRA_FILENAME);
        if(mapFilename != null && mapFilename.length() > 0) {
            // A new token for each request, so cancelling one request does not affect a later one.
            CancelSignal signal = new CancelToken();
            cancelSignal = signal;
            try {
                AudioCacheMap cache = new AudioCacheMap(null);
                cache.load(this, mapFilename, signal);

                // A cancelled load is not stored, and its broadcast adds the filename to the
                // copied extras.
                if(signal.isCancelled()) {
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_CANCELLED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(intent != null)
                        bintent.putExtras(intent.getExtras());
                    bintent.putExtra(EXTRA_FILENAME, mapFilename);
                    broadcastManager.sendBroadcast(bintent);
                    return;
                }

                // The map is stored before the LOADED broadcast, so receivers can already find it
                // under mapFilename.
                AudioCacheService.putCache(mapFilename, cache);
                Intent bintent = new Intent();
                bintent.setAction(BROADCAST_LOADED);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null)
                    bintent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(bintent);
                return;
            } catch (FileNotFoundException e) {
                Intent bintent = new Intent();
                bintent.setAction(BROADCAST_FILE_NOT_FOUND);
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null)
                    bintent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(bintent);
                return;
            } catch (IOException e) {
                // Falls through to the ERROR broadcast below, as does a missing or empty filename.
                e.printStackTrace();
            }
        }

        Intent bintent = new Intent();
        bintent.setAction(BROADCAST_ERROR);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null && intent.getExtras() != null)
            bintent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(bintent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            // The request is handled here on the main thread and never queued, so it can cancel
            // the load that is currently running.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if(cancelSignal != null)
                    cancelSignal.cancel();
                stopSelf();
                // Returns without calling super, so the CANCEL intent never reaches
                // onHandleIntent.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static {
        BROADCAST_LOADED = "com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.LOADED";
        BROADCAST_FILE_NOT_FOUND = "com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        BROADCAST_ERROR = "com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.ERROR";
        BROADCAST_CANCELLED = "com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.CANCELLED";
        ACTION_CANCEL = "com.lorrerel.rashed_almajid2.AudioCacheLoader.action.CANCEL";
        EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.extra.FILENAME";
    }
}
