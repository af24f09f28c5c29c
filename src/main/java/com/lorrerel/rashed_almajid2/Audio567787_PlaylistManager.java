/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as an in-process local broadcast. onHandleIntent picks the work from the
 * intent action. Loading reads a playlist file through a PlaylistLoader and checks its age.
 * Expanding builds a fuller playlist from four string-array resources through a PlaylistExpander.
 * Saving writes the current playlist back through a loader. The last loaded or expanded playlist
 * lives in a static field, each status change is written to shared preferences for the static
 * helpers to read, and cancel requests are caught in onStartCommand on the main thread, which sets
 * flags the worker checks.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio567787_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so receivers can match broadcasts
     * using getActionPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.lorrerel.rashed_almajid2.Audio567787.PlaylistManager.";
    
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX         = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED       = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a different prefix that lacks the segment in ACTION_PREFIX, so they cannot be
     * built from getActionPrefix.
     */
    private static final String  EXTRA_PREFIX         = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.";
    
    /**
     * Static, so it outlives a service instance between requests; set on a successful load or
     * expand and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist;
    /**
     * Holds the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are replaced by each request on the worker thread and cancelled from
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent reaches
     * onHandleIntent, so every broadcast can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     *
     * EXTRA_ names start here
     */

    
    /**
     * The key for the FILES_RES_ID extra, expected to be an int
     */   
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The key for the TITLES_RES_ID extra, expected to be an int
     */   
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * The key for the TRACK_TYPES_RES_ID extra, expected to be an int
     */   
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * The key for the DESCRIPTIONS_RES_ID extra, expected to be an int
     */   
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /**
     * The key for the FILENAME extra, expected to be a String
     */   
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * The key for SAVE_AFTER_EXPANDING extra, expected to be a boolean
     */   
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The key for the MAX_AGE_MILLISECS extra, expected to be a long
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The key for the STATUS extra, returned in some broadcasts, expected to be a String
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The key for the PLAYLIST_ID extra, expected to be an String
     */   
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     *
     * creates an intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio567787_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist, which only applies when
        // the limit is above zero; without this extra onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads a playlist using a PlaylistLoader and records the resulting status
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long date = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Returning here leaves the status untouched, so it stays LOADING as set by
                // onHandleIntent, and the not-loaded broadcast reports that.
                if ((loader.isCancelled())
                        || (loader.hasFailed())) {
                    return result;
                }
                // Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before now,
                // the age exceeds the limit and the result is STALE; a timestamp later than now
                // gives a negative age, also treated as stale.
                long ageMillisecs = date - loader.timestamp;
                if ((maxAgeMillisecs > 0)
                        && ((ageMillisecs < 0)
                        || (ageMillisecs > maxAgeMillisecs))) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Contents are read only once the age check has passed.
                result = loader.read(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException x) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, giving UNKNOWN if no status
     * was ever stored; valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        String setting = "com.lorrerel.rashed_almajid2.Audio567787.PlaylistManager";
        SharedPreferences settings = context.getSharedPreferences(setting, Context.MODE_PRIVATE);
        if (settings != null) {
            String key = "STATUS";
            if (settings.contains(key)) {
                String statusName = settings.getString(key, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * 
     * @return the prefix of this service's actions and broadcasts
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later expand and save requests start from.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast, and so does an IOException. On success the early return keeps the error path from
     * running. The new loader replaces this.loader so that a cancel request acts on the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
                && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent completionIntent = new Intent();
                completionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completionIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(completionIntent);
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The in-memory field is updated first, then commit writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        String setting = "com.lorrerel.rashed_almajid2.Audio567787.PlaylistManager";
        SharedPreferences settings = this.getSharedPreferences(setting, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String key = "STATUS";
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status as it stands, so callers set the failure status before
     * calling; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent completionIntent = new Intent();
        completionIntent.setAction(BROADCAST_ERROR);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            completionIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(completionIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = readStatus(context) == PlaylistStatus.EXPANDING; 
        return result;
    }

    /**
     * Both isLoading and isSaving return true while the status is EXPANDING, as does isExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING); 
        return result;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean result = (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING); 
        return result;
    }

    public Audio567787_PlaylistManager() {
        super("Audio567787_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; under any other status a loader that is loading or
        // saving is marked CANCELLED, and a running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null)
                    && ((this.loader.isLoading())
                    || (this.loader.isSaving()))) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((this.expander != null)
                && ((this.expander.isRunning())
                || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService passes queued intents here one at a time in arrival order on a single
        // worker thread, so only the main-thread cancel path touches the shared fields
        // concurrently.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true from
                // the start of the request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms, one day; createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null)
                        || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation outranks a result: even a playlist read before the cancel is
                    // dropped and reported as CANCELLED_LOADING in an error broadcast.
                    if ((this.cancelled)
                            || ((this.loader != null) && (this.loader.isCancelled()))
                            || ((this.expander != null) && (this.expander.isCancelled()))) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent completionIntent = new Intent();
                            completionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared field is set before the broadcast goes out, so receivers
                            // calling getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            completionIntent.putExtra(EXTRA_FILENAME, filename);
                            completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(completionIntent);
                        }
                    } else {
                        Intent completionIntent = new Intent();
                        completionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING after a failed or cancelled loader.
                        completionIntent.putExtra(EXTRA_STATUS, this.status.name());
                        completionIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(completionIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a previously loaded or expanded playlist; without one the
                // request ends in ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    int result = 0;
                    // Any missing resource-id extra defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, result);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, result);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, result);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, result);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist result2 = null;
                    // A cancel that arrived before expansion starts skips reading resources
                    // altogether.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                    } else if (sourcePlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source so the built playlist keeps
                                // it; id and name go through the constructor.
                                this.expander.description = sourcePlaylist.description;
                                this.expander.category = sourcePlaylist.category;
                                this.expander.author = sourcePlaylist.author;
                                this.expander.coverImage = sourcePlaylist.coverImage;
                                Playlist.PlaylistExpander builder = this.expander.expand(files, titles, descriptions, trackTypes);
                                result2 = builder.build();
                            }
                        }
                    }
                    // Expander cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is never published.
                    if ((this.expander != null)
                            && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                    } else if (result2 != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and the broadcast carries
                        // its id.
                        AudioService.onPlaylistExpanded(result2);
                        if (result2 != null) {
                            Intent completionIntent = new Intent();
                            completionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist before the broadcast means the
                            // following save, and later save intents, use the expanded playlist.
                            loadedPlaylist = result2;
                            completionIntent.putExtra(EXTRA_PLAYLIST_ID, result2.id);
                            this.broadcastManager.sendBroadcast(completionIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers see EXPANDED first
                            // and then a saved or error broadcast; the status ends as SAVED or
                            // ERROR_SAVING.
                            this.savePlaylist(result2, filename);
                        }
                    } else if (!cancelled) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; if none was loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist sourcePlaylist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(sourcePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the request already running instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still running.
                this.stopSelf();
            }
        }
        // The superclass still queues every intent, including the cancel, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
