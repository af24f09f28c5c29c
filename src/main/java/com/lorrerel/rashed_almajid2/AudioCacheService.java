/*
 * Runs as an Android service that tracks downloaded audio files in an in-memory cache map keyed by
 * URL. Each map belongs to a named cache file, and only the map named by currentKey is current.
 * Downloads, saving and loading of maps, and recording downloads into maps that are not current
 * are each handed to separate services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Their replies come back as local broadcasts. Four inner receivers match those
 * replies against shared fields (savingFilename, loadingFilename, pendingDownloads,
 * activeDownloads), update the map and re-broadcast AudioCache actions. The download counter keeps
 * the service in the foreground until every counted download has finished.
 */
package com.lorrerel.rashed_almajid2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Assigned in onCreate and used to post progress updates under the same notification id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update changes one
     * notification instead of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none is. startSaver skips a second
     * save of the same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded by a plain (non-merge) load, or "" when none is.
     * startLoader uses it to skip duplicate loads, and the loader receiver uses it to match
     * replies.
     */
    private String loadingFilename;
    /**
     * Name of the cache file that cacheMap belongs to. An empty value means none has been selected
     * yet, and selectCache then merges the existing items into the first selection.
     */
    private String currentKey = "";
    /**
     * Assigned in onCreate. Every broadcast sent and every receiver registered by this class goes
     * through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When non-null, it is told of each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Compared with lastSaveTime to decide whether the map has unsaved changes. For example, a
     * change at 2000 ms and a save at 1500 ms count as changed, and a later save at 2500 ms clears
     * that.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URLs whose download is under way. The set is created on the first add and set back to null
     * once it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * A cache file name to load once the current save reply arrives. It is cleared when a load for
     * that name starts.
     */
    private String pendingFilename = "";
    /**
     * Number of counted downloads still open. It is raised once per download call that gets past
     * the duplicate check and lowered by releaseDownload, which clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Turns the map's own delete outcomes into broadcasts: a DELETED broadcast with key and path
     * on success, or an ERROR broadcast carrying a formatted "unable to delete" message on
     * failure.
     */
    private AudioCacheMap.FileDeleteListener mapDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted)
                AudioCacheService.this.broadcastDeleted(key, path);
            else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the object is constructed. onCreate replaces it if it is null or the shared
     * default map, and then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    /**
     * Static registry from cache file name to map, shared by all instances. startSaver registers a
     * map here before starting the saver, because the saver is sent only the name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * An empty or null key is ignored, and a null cache removes the key's entry. The concurrent
     * map is created on the first put.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap();
            if (caches != null) {
                if (cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap cache = null;
        if (key != null && key.length() > 0) {
            if (caches != null)
                cache = caches.get(key);
        }

        return cache;
    }

    /**
     * Saves the current map under currentKey only when something changed after the last completed
     * save. startSaver drops the request if currentKey is empty.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentKey, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that the cache file could not be
     * found or was already merged. mergeAndDelete reads this flag and skips loading the file
     * again. apply() writes the value to disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Both times come from System.currentTimeMillis. Because lastSaveTime is set only when a SAVED
     * reply arrives, a change made while a save is running still counts as unsaved afterwards.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * This and the two setters below forward to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public final void setProgress2(String key, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(key, percent);
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    public final void setDownloaded(String key, boolean value) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, value);
    }

    /**
     * Attached to whichever map is current. Each change stamps lastChangeTime so that the next
     * saveIfChanged persists it, then broadcasts the state's enum name together with the key.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.STATUS", status.name());
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel created in onCreate, which Android
            // O and later require before the notification can be shown.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Adding a URL that is already pending leaves the set unchanged, because it is a set.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * When the last counted download ends, any unsaved map changes are saved and the foreground
     * notification is removed. For example, with two downloads running the counter reads 2; the
     * first reply leaves 1 and nothing happens, and the second reaches 0, which triggers the save
     * and stopForeground.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Unlike saveIfChanged, this starts a save whether or not anything changed, but it is still
     * skipped while a save of the same name is running.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Sends a generic ERROR broadcast whose FILE extra is empty, so receivers cannot tell which
     * file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast that names the file and carries a readable message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that the named cache file's items are now available.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; the FILENAME extra names the file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bound clients get the service object itself through the binder and call its AudioCacheApi
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The order matters: broadcastManager is needed by every receiver registration below, and
     * CacheSettings.preferences must be set before CacheSettings.isCacheEnabled is consulted by
     * download or deleteCache.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The low-importance channel, with no
        // lights, vibration or badge, keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap)
            cacheMap = new AudioCacheMap(mapDeleteListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only while its field is null, which keeps it from being
        // registered twice with the broadcast manager.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load guards start empty, so the first request for any name goes
                // ahead.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late reply can reach the map after it has been
     * nulled below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A last save is started before the map is dropped. startSaver registers the map in the
        // static registry, so it stays reachable there after this instance lets go of it.
        saveIfChanged();

        // Detaching the listeners stops a map held in the static registry from calling back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Ignores empty names and a name already being loaded. Recording loadingFilename before the
     * service starts lets the loader receiver match the reply.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILENAME", key);
            loadingFilename = key;
            startService(intent);
            if (key.equals(pendingFilename))
               pendingFilename = "";
        }
    }

    /**
     * The map is registered under the key first because the saver intent carries only the name.
     * ContextCompat.startForegroundService uses the foreground start on Android O and later and a
     * plain start before that.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null ) {
            if (!key.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(key, cache);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILENAME", key);
                savingFilename = key;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map, a new map is registered, receiving the current map's items when start
     * is true, and is filled asynchronously by the loader,
     * whose LOADED reply is applied below. With an existing map, the current map's items are
     * merged into it only when start is true. currentKey is set last.
     */
    private void switchTo(String key, boolean start) {
        AudioCacheMap identified = getCache(key);
        if (identified == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(mapDeleteListener);
            cacheMap.statusListener = statusListener;
            if (start && previous != null)
                cacheMap.mergeFrom(previous);
            putCache(key, cacheMap);
            startLoader(key);
        }
        else {
            identified.deleteListener = mapDeleteListener;
            identified.statusListener = statusListener;
            if (start) {
                // The identity check keeps a map from being merged into itself. That case arises
                // when the LOADED reply calls switchTo again and the registered map is already
                // current.
                if (cacheMap != null && identified != cacheMap)
                    identified.mergeFrom(cacheMap);
            }
            cacheMap = identified;
        }
        currentKey = key;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, for clients that bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches on the intent action. For the save and load actions an empty or missing FILENAME
     * falls back to currentKey, and download and delete take the URL from FROM_URI.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.lorrerel.rashed_almajid2.AudioCache.action.START")) {

        }
        else if (action.equals("com.lorrerel.rashed_almajid2.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
                key = currentKey;
            // With ONLY_IF_CHANGED set, a save is started only when changes are newer than the
            // last completed save; otherwise it is always requested.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
               saveCache(key);
        }
        else if (action.equals("com.lorrerel.rashed_almajid2.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentKey != null && currentKey.length() > 0)
                key = currentKey;
            startLoader(key);
        }
        else if (action.equals("com.lorrerel.rashed_almajid2.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI");
            boolean autoplay = intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
            boolean overwrite = intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.OVERWRITE", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent );
        }
        else if (action.equals("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI");
            deleteCache(key);
        }

        // START_NOT_STICKY means Android does not recreate the service after killing it; work
        // resumes only through new commands or binds.
        return START_NOT_STICKY;
    }

    /**
     * Selecting the current name does nothing. The first selection, when currentKey is empty,
     * keeps the existing items by merging them into the new map. Any later switch first registers
     * and saves the old map under the old name, then switches without merging. The key must be
     * non-null because its length is read first.
     */
    public final void selectCache(String key) {

        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentKey)) return;
                if (currentKey == null || currentKey.length() <= 0) {
                    switchTo(key, true);
                    return;
                }
                putCache(currentKey, cacheMap);
                saveCache(currentKey);
            }
            switchTo(key, false);
        }
    }

    /**
     * A URL counts as downloading from the moment a download is queued until its finished,
     * cancelled, error or updater reply arrives.
     */
    final boolean isDownloading(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Queues a download with no forced re-download, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file present, or
     * has just been handed to the downloader. It returns false when there is no map, the URL is
     * empty, or caching is off. A duplicate returns before the counter is raised.
     */
    public final boolean download(String url, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {

        if (isDownloading(url))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each call that reaches this line counts once. The receivers decrement on DOWNLOADED,
        // CANCELLED or ERROR, and the early returns below decrement at once; both leave
        // foreground at zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && url != null && url.length() > 0) {
            if (!forceDownload) {
                // A cached entry is reused only if its file still exists on disk. Otherwise the
                // code falls through and downloads it again.
                if (cacheMap.isCached(url)) {
                    String localPath = cacheMap.getPath(url);
                    if (new File(localPath).exists()) {
                        cacheMap.setState(url, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", url);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH", localPath);
                        broadcastManager.sendBroadcast(intent);
                        releaseDownload();
                        return true;
                    }
                }
            }

            // The state is set to QUEUED and the target path is chosen and stored in the map
            // before the downloader starts, so its DOWNLOADING and PROGRESS replies find a tracked
            // entry.
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setState(url, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                String path = cacheMap.createPath(url);
                cacheMap.setPath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", url);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", autoplay);
                // The download is tagged with the cache file that was current when it started.
                // After a switch, the receiver can then tell whether a reply belongs to the
                // current map or must be sent to the updater.
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.OVERWRITE", false);
                ArrayList<String> exclusions = new ArrayList<>();
                // text/html is passed in the downloader's list of unacceptable MIME types.
                exclusions.add("text/html");
                intent.putStringArrayListExtra("com.lorrerel.rashed_almajid2.extra.UNACCEPTABLE_MIME_TYPES", exclusions);
                startService(intent);
                // The URL is marked pending only after the downloader has been started. The
                // matching receiver reply removes it again.
                addPending(url);

                return true;
            }
        }

        releaseDownload();
        return false;
    }

    /**
     * Announces a finished download with its source URL and local path. It is used both by the
     * downloader receiver and the updater receiver.
     */
    final void broadcastDownloaded(String url, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", url);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", url);
        intent.putExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH", localPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map. It is skipped
     * for the current name and for names already flagged not found. No loadingFilename is set, so
     * this does not block a normal load; the reply carries MERGE_AND_DELETE. The key must be
     * non-null.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + key, false);
            }
            if (!notFound && !key.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.FILENAME", key);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The counter and pending set are updated
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.lorrerel.rashed_almajid2.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", url);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any URL the map has cached, even when its path is empty or the file is
     * already gone. It returns false when there is no map, the URL is empty, caching is off, or
     * the URL is not cached.
     */
    public final boolean deleteCache(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && CacheSettings.isCacheEnabled()) {
            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getPath(url);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // Deletion runs as an asynchronous task. The map is updated and DELETED is
                        // broadcast only from its callback after success, and a failure produces
                        // an error message instead.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(url, false);
                                    cacheMap.setState(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, path);
                                }
                                else
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                        return true;
                    }
                    else {
                        // The file is already missing, so the entry is reset directly, without a
                        // DELETED broadcast.
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setState(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to an empty item, false or "" once the map has been cleared.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        else
            return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        else
            return "";
    }

    /**
     * Handles the downloader's replies. currentCache is true when a reply is tagged with the
     * current cache file. An untagged reply is still applied if the current map tracks the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = filename != null && filename.equals(currentKey);
            if ("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI");
                // Marking the URL pending here as well covers downloads the downloader reports
                // that were not queued by download(), such as ones tracked by the map only.
                if (url != null && url.length() > 0 && (currentCache || cacheMap.isTracked(url))) {
                    String outputPath = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH");
                    cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
                    addPending(url);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", url);
                    broadcast.putExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH", outputPath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (currentCache || cacheMap.isTracked(url)) {
                        String outputPath = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This decision has to be made before the URL is removed from the pending
                        // set, because isDownloading reads that set.
                        boolean decrementDownloads = currentCache || isDownloading(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(url, outputPath);
                        if (decrementDownloads)
                            releaseDownload();
                    }
                    // When the download belongs to another cache file, a copy of the downloader's
                    // extras is sent on to AudioCacheUpdater along with the file name, key and
                    // path. Its SAVED reply later releases the counter if the URL is still
                    // pending.
                    if (!currentCache) {
                        // The download belongs to another cache file: let the updater record it there.
                        String path = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.lorrerel.rashed_almajid2.extra.KEY", url);
                            updateIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI");
                if (url != null && url.length() > 0 && (currentCache || cacheMap.isTracked(url))) {
                    // The notification shows the file name after the last '/' (or '\', if there is
                    // no '/'). For example, "/cache/a/track.mp3" shows "track.mp3". The progress
                    // bar uses total bytes as its maximum.
                    long progress = intent.getLongExtra("com.lorrerel.rashed_almajid2.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.lorrerel.rashed_almajid2.extra.TOTAL_BYTES", 0);
                    String outputPath = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.TO_PATH");
                    String shortdesc = "";
                    if (outputPath != null) {
                        shortdesc = outputPath;
                        int slash = outputPath.lastIndexOf('/');
                        if (slash < 0)
                            slash = outputPath.lastIndexOf('\\');
                        if (slash >= 0)
                            shortdesc = outputPath.substring(slash + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortdesc)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI");
                // The state is changed only for an entry the current map owns. The pending set and
                // counter are released only for current-cache or pending downloads, so a stray
                // reply cannot lower the counter for another download.
                if (url != null && url.length() > 0 && (currentCache || cacheMap.isTracked(url) || isDownloading(url))) {
                    if (currentCache || cacheMap.isTracked(url))
                        cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
                    if (currentCache || isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        releaseDownload();
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI");
                if (url != null && url.length() > 0 && (currentCache || cacheMap.isTracked(url) || isDownloading(url))) {
                    if (currentCache || cacheMap.isTracked(url))
                        cacheMap.setState(url, CacheItem.CacheState.ERROR);
                    // A non-empty downloader message is forwarded in the FILE extra of the ERROR
                    // broadcast. Without one, the generic ERROR with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else
                        broadcastError();
                    if (currentCache || isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        releaseDownload();
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for the save in progress. Each outcome clears savingFilename so a later
     * save of the same name can start, and then starts any load queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward, so cancelled or failed
                    // saves leave the changes counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lorrerel.rashed_almajid2.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. Merge replies come from mergeAndDelete; plain replies come from
     * startLoader and are matched by name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // For a merge reply, the registry map for that file takes in the current
                        // items and becomes the current map under currentKey. The file is then
                        // deleted, flagged not found and dropped from the registry. The reply is
                        // ignored when no map is registered under that name.
                        if (filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = mapDeleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != cacheMap && cacheMap != null)
                                        cache.mergeFrom(cacheMap);
                                    cacheMap = cache;
                                    putCache(currentKey, cacheMap);
                                }
                                File todelete = getFileStreamPath(filename);
                                final String todeletepath = todelete.getAbsolutePath();
                                if (todelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // The result of deleting the merged file is not used.
                                        }
                                    }).execute(todeletepath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                // The merged items are not yet saved under currentKey, so stamping
                                // a change lets the next saveIfChanged persist them.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load is applied only if its file is still current. switchTo then
                        // adopts the map registered under that name and merges the items gathered
                        // meanwhile into it.
                        if (filename.equals(currentKey)) {
                            switchTo(filename, true);
                            if (filename.equals(pendingFilename))
                               pendingFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            // Clearing the guard lets the same file be loaded again later.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.MERGE_AND_DELETE", false);
                // A merge whose file is missing is flagged so that mergeAndDelete does not ask for
                // it again. A plain load reports an error only if it matches the load in progress.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.lorrerel.rashed_almajid2.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.FILENAME");
                // Errors from merge loads are ignored; only the plain load in progress reports an
                // error and clears its guard.
                boolean merge = intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into a cache file that is not
     * current. The counter and pending set are released only when the URL is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.PATH");
                    // Autoplay is fired here because the downloader receiver's autoplay applies
                    // only to entries the current map owns, and the updater's copied extras carry
                    // the flag and intent.
                    if (intent.getBooleanExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When isDownloading is true the pending set is non-null, so it can be used
                    // here without a check. DOWNLOADED is broadcast on both paths; only a pending
                    // URL also releases the counter.
                    if (isDownloading(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        releaseDownload();
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update still ends the download from this service's
                    // point of view, so a pending URL is removed and released to keep the counter
                    // balanced.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        releaseDownload();
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        releaseDownload();
                    }
                }
            }
        }
    }
}
