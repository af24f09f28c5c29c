/*
 * Loads, expands and saves a single playlist on the IntentService background thread and reports
 * each outcome through local broadcasts. Cancel requests are handled on the main thread in
 * onStartCommand by setting flags and cancelling the current loader or expander. Every other
 * intent is queued and handled one at a time in onHandleIntent, which dispatches to loadPlaylist,
 * the inline expansion block, or savePlaylist. The static currentPlaylist carries data between
 * intents: LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each status change is written
 * to SharedPreferences so the static status helpers can answer from any component.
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

public class Audio567797_PlaylistManager extends IntentService {

    /**
     * Action and broadcast strings are built from getActionPrefix() during static initialization,
     * so changing the prefix changes every action that senders and receivers must match.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL_SLOW_OPERATION =
            getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST =
            getActionPrefix() + "action.EXPAND";
    /**
     * Extra keys are literal strings, not built from getActionPrefix(), so changing the prefix
     * leaves them unchanged.
     */
    private static final String EXTRA_FILENAME =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this app
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_LOAD_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * Sent whenever loading yields no playlist without being cancelled, whether the file is stale,
     * missing or unreadable; receivers tell these apart by EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_NOT_FOUND =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * A value of 0 turns off the staleness check, and a missing extra defaults to one day in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Preferences file name is the action prefix without its trailing dot, e.g.
     * "com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager".
     */
    private static final String PREFS_NAME =
            getActionPrefix().substring(0, getActionPrefix().length()-1);
    private static final String PREF_STATUS =
            "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";

    public Audio567797_PlaylistManager() {
        super("Audio567797_PlaylistManager");
    }

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save, and cancelled from the main thread by onStartCommand and
     * onDestroy.
     */
    private volatile Playlist.PlaylistLoader worker;
    /**
     * Static, so the playlist outlives a service instance that stops once its queue is empty, and
     * a later SAVE or EXPAND in a new instance still finds it.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and read by the worker thread; nothing in this
     * class clears it during the life of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Puts a max age of 0, so a file loaded through this intent is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null, context, Audio567797_PlaylistManager.class);
        intent.putExtra( // Put EXTRA_FILENAME
                EXTRA_FILENAME,
                filename);
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }

    /**
     * Returns null if the load is cancelled, fails, is stale, is missing or hits an IOException.
     * Only a fresh, successfully read playlist sets FRESH and is passed to AudioService. On
     * cancellation or failure the status set by the caller is left as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        worker = new Playlist.PlaylistLoader();
        if (worker==null) return result;
        try {
            // Mark start time of loading, then load playlist
            long start = System.currentTimeMillis();
            worker.load(this, filename);
            if (worker.isCancelled() || worker.hasFailed()) return result;

            // If playlist is too old return null. However, maxAgeMillis==0
            // ignores staleness.
            long age = start - worker.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Reading comes after the freshness check, so a stale file is never parsed.
            result = worker.read(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works without a running
     * service. valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix(){
        // Used to create custom action and broadcast strings.
        return "com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that SAVE and EXPAND act on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * On null or empty input it records ERROR_SAVING and broadcasts an error without touching the
     * worker. Otherwise the playlist is wrapped in a loader and saved, and a SAVED broadcast
     * carries the filename. The expand path also calls this to save the expanded playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        worker = new Playlist.PlaylistLoader(playlist);
        if (worker==null) return;
        try {
            worker.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast success saving playlist
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, and commit() writes synchronously, so getStatus in other components
     * sees the new status before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Save and expand failures use this same error action too; the attached status name tells
     * receivers which operation failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOAD_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(
                    EXTRA_FILENAME,
                    filename);
        }
        if (playlistId!=null) {
            intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read persisted state, so they report the last recorded status even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses broadcaster, and onCreate runs before any intent is delivered.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless a save is in progress, and stop a
        // running expansion.
        if (status != PlaylistStatus.SAVING
                && worker != null && (worker.isLoading() || worker.isSaving())) {
            worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            // Setting the loader state directly to CANCELLED is what worker.isCancelled() later
            // reports to onHandleIntent.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 equals 24*60*60*1000 and applies only when the extra is
            // absent; createLoadIntent always puts 0.
            final long maxAgeMilliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L); // Get 1 day worth of ms
            // LOADING is recorded before validation, so an empty or null filename moves the status
            // from LOADING to ERROR_LOADING.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist =
                    loadPlaylist(filename, maxAgeMilliseconds);
            // Stop here if the operation, the loader or the expander
            // has been cancelled.
            if (cancelled || (worker != null && worker.isCancelled())||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast success loading playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast, so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    broadcastIntent.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // EXTRA_STATUS here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
                // loader failed without a recorded status.
                Intent playlistNotFoundIntent = new Intent();
                playlistNotFoundIntent.setAction(ACTION_PLAYLIST_NOT_FOUND);
                playlistNotFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotFoundIntent.putExtra(EXTRA_STATUS,
                        status.name());
                playlistNotFoundIntent.putExtra(EXTRA_FILENAME,
                        filename);
                broadcaster.sendBroadcast(playlistNotFoundIntent);
            }
            return;
        }

        if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist captured here. Resource IDs default to 0 when
            // missing, and getStringArray(0) throws Resources.NotFoundException.
            Playlist startingPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (startingPlaylist != null) {
                String startingPlaylistId = startingPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this check, so a requested save then reaches savePlaylist
                // and ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylist.id);
                } else {
                    Resources res;
                    if (startingPlaylist != null && (res = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(
                                startingPlaylist.id, startingPlaylist.name);
                        if (expander != null) {
                            // The four arrays are passed to expand together as parallel inputs.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] desc = res.getStringArray(descResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            // Copying these fields gives the expanded playlist the same URL and
                            // title formatting and version as the source.
                            expander.urlPrefix = startingPlaylist.urlPrefix;
                            expander.urlSuffix = startingPlaylist.urlSuffix;
                            expander.titlePrefix = startingPlaylist.titlePrefix;
                            expander.version = startingPlaylist.version;
                            expandedPlaylist =
                                    expander.
                                            expand(files, titles, desc, trackTypes).
                                            build();
                        }
                    }
                }
                // Stop here if the expansion has been cancelled.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // Broadcast success expanding playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast and before the save, so
                        // both see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and then
                    // SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, startingPlaylistId);
                }
            } else {
                // With no current playlist there is no ID to report, so the error carries neither
                // a filename nor an ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }

        if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Uses whatever currentPlaylist holds, so a prior LOAD, EXPAND or setCurrentPlaylist
            // is needed; otherwise savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        // super.onStartCommand still queues cancel intents, so they arrive here and are ignored.
        if (ACTION_CANCEL_SLOW_OPERATION.equals(action)) {
            // Do nothing, handled in onStartCommand
            return;
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Handle cancellation requests before switching to background thread
        if (intent != null) {
            if (ACTION_CANCEL_SLOW_OPERATION.equals(intent.getAction())) {
                cancelled = true;
                // If there is a worker, stop it
                if (worker != null) {
                    worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any loader or expander still running
                // unless a save is in progress.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
