/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. A load reads a
 * file, checks its age and caches the result in a static field. An expand builds a new playlist
 * from that cached one and string-array resources, and can then save it. A save writes the cached
 * playlist to a file. Each step goes through setStatus, which stores the status in a field and in
 * shared preferences for the static readers. Each outcome is sent as a local broadcast.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * <p/>
 * When one of these operations ends successfully, unsuccessfully, or
 * gets cancelled, a corresponding local broadcast is sent. The current
 * status is also kept in shared preferences so that it can be queried.
 *
 * @see android.app.IntentService
 */
public class Audio567792_PlaylistManager extends IntentService {
    /**
     * Request actions routed by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand, and
     * its onHandleIntent branch does nothing.
     */
    private static final String ACTION_LOAD =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.action.CANCEL";
    /**
     * Outgoing actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both on request intents and on broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus enum name as a string.
     */
    private static final String EXTRA_FILENAME =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // This essentially caches a single loaded playlist.
    static private Playlist loadedPlaylist;
    /**
     * Assigned in onCreate; every broadcast path depends on it being set first.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a cancel request on the main thread and checked by the worker after loading and
     * before and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy acts on whichever of the two
     * ran last.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Created per expand and left in place afterwards, so a later load's cancel check also looks
     * at the last expander.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * This is a utility method for building a load playlist intent
     *
     * @param context  The application's environment.
     * @param filename file to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this service class explicitly, so starting it delivers the intent to
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio567792_PlaylistManager.class);
        // The filename must be non-empty; onHandleIntent rejects a null or empty name with
        // ERROR_LOADING before any file access.
        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of 0 disables the age check, so re-expansion is not forced
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    public Audio567792_PlaylistManager() {
        // The name given to super names the worker thread. The status starts as UNKNOWN only in
        // memory, so until the first setStatus the preferences still hold whatever an earlier run
        // stored.
        super("Audio567792_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static private String readPrefString(ContextWrapper context,
                                         final String key,
                                         final String defValue) {
        // Uses the same preferences file that setStatus writes, named by getActionPrefix();
        // setStatus passes mode 0, which is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix(), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(key)) {
            return prefs.getString(key, defValue);
        } else {
            return defValue;
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // The stored value is an enum name written by setStatus; valueOf throws
        // IllegalArgumentException for a string matching no constant.
        String status = readPrefString(context, "STATUS", PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(status);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        // EXPANDING counts as loading here and as saving below, because an expand request may end
        // with a save.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every service instance and readable by other classes in the
     * process; it is replaced after each successful load or expand.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When a save is running, fileTask holds the save loader, so it is left alone and only a
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && 
                    (fileTask.isRunning() || fileTask.isPending())) {
                fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time in arrival order; a null intent
        // is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default of 86400000 ms (24 hours) turns on the staleness
                // check; createLoadIntent sets 0 instead, which turns it off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);
                Playlist pl = null;
                // A null or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast, which has no filename extra when the name is null.
                if (filename != null && !("".equals(filename))) {
                    pl = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load: if the flag or either task is cancelled, the request
                // reports CANCELLED_LOADING even when a playlist was read.
                if (cancelled || 
                        (fileTask != null && 
                                fileTask.isCancelled()) || 
                        (expandTask != null && 
                                expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else  if (pl == null) {
                    Intent evt = new Intent();
                    evt.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    evt.addCategory(Intent.CATEGORY_DEFAULT);
                    evt.putExtra(EXTRA_STATUS, status.name());
                    evt.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(evt);
                } else if (pl != null) {
                    Intent evt = new Intent();
                    evt.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    evt.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = pl; // post it first, then broadcast
                    evt.putExtra(EXTRA_FILENAME, filename);
                    // Only the id is broadcast; receivers get the playlist itself through
                    // getLoadedPlaylist().
                    evt.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcaster.sendBroadcast(evt);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the cached playlist, so without an earlier successful load it
                // ends with ERROR_EXPANDING.
                final Playlist pl = loadedPlaylist;
                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = pl.id;
                // These are resource ids of string arrays; the default 0 is no valid id, and
                // getStringArray then throws Resources.NotFoundException, which this method does
                // not catch.
                final int filesResIdFieldName = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResIdFieldName = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResIdFieldName = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResIdFieldName = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty test, so the flag alone decides; savePlaylist
                // then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding = 
                        !("".equals(filename)) && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist exPl = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (pl != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // A new expander is seeded with the cached playlist's id and name plus the
                        // four fields copied below; expand(...).build() then produces a separate
                        // playlist.
                        expandTask = new Playlist.PlaylistExpander(
                                pl.id, pl.name);
                        if (expandTask != null) {
                            final String[] files = res.getStringArray(filesResIdFieldName);
                            final String[] titles = res.getStringArray(titlesResIdFieldName);
                            final String[] descriptions = res.getStringArray(
                                    descriptionsResIdFieldName);
                            final String[] trackTypes = res.getStringArray(trackTypesResIdFieldName);
                            expandTask.parentDir = pl.parentDir;
                            expandTask.sourceUri = pl.sourceUri;
                            expandTask.mediaType = pl.mediaType;
                            expandTask.fileNamePattern = pl.fileNamePattern;
                            exPl = expandTask.expand(files, titles, descriptions, 
                                    trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any result; cancel requests and
                // onDestroy both cancel it.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (exPl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the cache is updated, and the cache is updated
                    // before the broadcast, so receivers read the expanded playlist.
                    AudioService.onPlaylistExpanded(exPl);
                    Intent evt = new Intent();
                    evt.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    evt.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = exPl;
                    evt.putExtra(EXTRA_PLAYLIST_ID, exPl.id);
                    broadcaster.sendBroadcast(evt);
                    if (saveAfterExpanding) {
                        savePlaylist(exPl, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is cached; if none is cached or the filename is missing,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist pl = loadedPlaylist;
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread, so it reaches a load or expand already running on
                // the worker. stopSelf then leads to onDestroy, and the super call still queues
                // this intent.
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, 
                                        long maxAgeMillisecs) {
        Playlist pl = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                final long start = System.currentTimeMillis();
                fileTask.load(this, filename);
                // Returns null without setting a status, so the request's status stays LOADING.
                if (fileTask.isCancelled() || fileTask.hasFailed()) {
                    return pl;
                }
                // Example: start 10,000 and timestamp 4,000 give an age of 6,000, which is stale
                // for a maximum of 5,000. A negative age, with the timestamp later than start, is
                // stale too. A maximum of 0 skips the check.
                final long age = start - fileTask.timestamp;
                if (maxAgeMillisecs > 0l && (age < 0l || 
                        age > maxAgeMillisecs)) {
                    // playlist is not fresh, 
                    // make sure it gets re-expanded
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // The playlist is read only after the freshness check, and AudioService hears
                    // of it before onHandleIntent caches and broadcasts it.
                    pl = fileTask.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                    return pl;
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to save and replaces fileTask, so a cancel arriving now
        // marks this save loader.
        fileTask = new Playlist.PlaylistLoader(pl);
        if (fileTask != null) {
            try {
                fileTask.save(this, filename);
                // SAVED and the broadcast follow only when save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                Intent evt = new Intent();
                evt.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                evt.addCategory(Intent.CATEGORY_DEFAULT);
                evt.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(evt);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first; commit() writes the preferences synchronously, so static readers
     * see the new status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                Audio567792_PlaylistManager.getActionPrefix(), 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent evt = new Intent();
        evt.setAction(Audio567792_PlaylistManager.ACTION_BROADCAST_ERROR);
        evt.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the current status, which is why callers set the error status before
        // calling this; filename and id extras are left out when null.
        evt.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            evt.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            evt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(evt);
    }
}
