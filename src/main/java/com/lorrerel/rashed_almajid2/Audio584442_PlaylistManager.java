/*
 * Runs playlist work on a background worker thread: it loads a saved playlist from a file, expands
 * the current playlist with track data from string-array resources, and saves a playlist to a
 * file. Each step records its progress as a PlaylistStatus. The status goes both in a volatile
 * field and in private SharedPreferences, so static helpers can report it from any context without
 * a service instance. Results pass between steps through the static lastPlaylist: a load or expand
 * replaces it, and expand and save read it. Outcomes go out as local broadcasts. A CANCEL request
 * is handled at once in onStartCommand, not in the worker queue.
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

public class Audio584442_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * send its name, so set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread, which is why it is
     * volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * setLastPlaylist and getLastPlaylist.
     */
    private static Playlist lastPlaylist;

    //
    // Preferences
    //
    private static String PREFS = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager";

    //
    // Actions
    //
    private static final String ACTION = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.action.CANCEL";

    //
    // Broadcasts
    //
    static final String BROADCAST_PLAYLIST_LOADED = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.ERROR";

    //
    // Extras
    //
    private static final String EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";

    //
    // Expiry
    //
    private static final long FRESHNESS_DURATION_MILLISECS = 1000 * 60 * 60 * 24;

    public Audio584442_PlaylistManager() {
        super("Audio584442_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the expiry check in loadPlaylist, so a load started from this
     * intent accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION, null, ctx, Audio584442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load. On cancel or
     * failure it returns early without changing the status, so the status stays as the caller left
     * it. Only a successful read sets FRESH and passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            // Load the frozen playlist (if there is one) and check if it has not expired.

            Playlist playlist = null;
            try {
                // The time is taken before the load, so time spent loading does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(loader.isCancelled() || loader.hasFailed())
                    return playlist;

                long freshnessAgeMillis = now - loader.timestamp;
                // Example: maxAgeMillis 86,400,000 and an age of 90,000,000 means the playlist is
                // STALE. A negative age, meaning a timestamp later than now, is also treated as
                // stale.
                if(maxAgeMillis > 0 && (freshnessAgeMillis < 0 || freshnessAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        } else
            return null;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored. Enum.valueOf throws if the stored string
     * is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * For example, "com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.".
     */
    public static String getKeyPrefix() {
        return PREFS + '.';
    }

    // Sets the current playlist
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING. A
     * successful save broadcasts PLAYLIST_SAVED and returns. Every failure path ends in
     * broadcastError.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename))
            setStatus(PlaylistStatus.ERROR_SAVING);
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                }
            } else
                return;
        }

        // Reached after the argument check fails or after an IOException, with the status already
        // set to ERROR_SAVING.
        broadcastError(filename, null);
    }


    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The receiver gets the status name in EXTRA_STATUS, and gets the filename and id only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Each of these helpers reads the status from SharedPreferences, not from the field, so it
     * works from any ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished work, but let a running save complete.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if(loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander that is pending or running is cancelled even during a save, because the
        // status check above guards only the loader.
        if(expander != null) {
            if(expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION.equals(action)) {
                // LOADING is recorded first, so isLoadingOrExpanding reports true while this
                // request runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the maximum age defaults to one day (1000 * 60 * 60 *
                // 24 = 86,400,000 ms).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESHNESS_DURATION_MILLISECS);

                // If no filename specified show an error and return
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Try to load the playlist
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // If some external event cancelled us show and error and return.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Cancellation can come from the flag set by a CANCEL request or from the
                    // loader or expander being cancelled, including an expander left over from an
                    // earlier EXPAND.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If no playlist was loaded, show and error and return.
                if(playlist == null) {
                    // EXTRA_STATUS tells receivers why the load failed, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_STATUS, this.status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                    return;
                }

                // If a playlist was loaded, broadcast the event and return.
                if(playlist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist is assigned before the broadcast goes out, so a receiver that
                    // calls getLastPlaylist gets the new playlist.
                    lastPlaylist = playlist;
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared playlist, so a later setLastPlaylist call cannot
                // change the one being expanded.
                final Playlist frozenPlaylist = lastPlaylist;

                // Without a loaded playlist there is nothing to expand
                if(frozenPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                String frozenPlaylistId = frozenPlaylist.id;

                // If a resource id is missing it defaults to 0, so callers must supply all four
                // array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after the expand, but a missing (null) one
                // does not. In that case savePlaylist later reports ERROR_SAVING.
                boolean saveAfterExpand = "".equals(saveToFile) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, frozenPlaylist.id);
                    return;
                } else if(frozenPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the id and name of the snapshot, and the lines
                        // below copy its description, album, artist and artwork.
                        expander = new Playlist.PlaylistExpander(frozenPlaylist.id, frozenPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = frozenPlaylist.description;
                            expander.album = frozenPlaylist.album;
                            expander.artist = frozenPlaylist.artist;
                            expander.artwork = frozenPlaylist.artwork;

                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL request can cancel the expander during expand(), so this check runs
                // before the result is used.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, frozenPlaylistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, frozenPlaylistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the shared playlist with the expanded one before broadcasting, so a
                    // following SAVE request writes the expanded version.
                    lastPlaylist = expandedPlaylist;
                    bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(bintent);
                }

                // The save runs only after the EXPANDED broadcast, and it sends its own SAVED or
                // ERROR broadcast.
                if(saveAfterExpand)
                    savePlaylist(expandedPlaylist, saveToFile);

            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last load, expand or setLastPlaylist call left,
                // which may be null, in which case savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = lastPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so this cancels work that the worker thread is
        // doing right now instead of waiting behind it in the queue.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null) expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued through super, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
