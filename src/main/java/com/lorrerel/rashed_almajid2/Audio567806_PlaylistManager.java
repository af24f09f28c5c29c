/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * stage as a status name in shared preferences, which other components poll through the static
 * helpers, and it reports outcomes by local broadcasts whose actions start with getPrefix(). A
 * load reads a file through Playlist.PlaylistLoader, stores the result in the static
 * loadedPlaylist and notifies AudioService. An expand builds a new playlist from that loaded one
 * and four string-array resources through Playlist.PlaylistExpander, replaces loadedPlaylist with
 * it and can then save it. Cancel intents are acted on in onStartCommand on the main thread, which
 * flags the running loader or expander; onHandleIntent checks those flags once the work returns.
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

public class Audio567806_PlaylistManager extends IntentService {

    /**
     * These action names are matched in onHandleIntent, and ACTION_CANCEL is also matched in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.lorrerel.rashed_almajid2.Audio567806.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorrerel.rashed_almajid2.Audio567806.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.lorrerel.rashed_almajid2.Audio567806.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.lorrerel.rashed_almajid2.Audio567806.PlaylistManager.action.SAVE";

    /**
     * The FILENAME, PLAYLIST_ID and STATUS keys are used both on incoming intents and on the
     * outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int before widening. It
     * applies when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * This is static, so it outlives a service instance and is shared by loads, expands, saves and
     * the static getters.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * This mirrors the value setStatus writes to preferences. It is volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the current job so the cancel path and onDestroy can reach it from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is only ever set to true in this class, so after a cancel every later LOAD or EXPAND on
     * the same instance reports cancellation.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;

    public Audio567806_PlaylistManager() {
        super("Audio567806_PlaylistManager");
    }

    /*
     * Intents
     */

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio567806_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
        // maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is validated, so pollers see activity
                // right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once; when the filename is null the error
                // broadcast has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is judged after the load returns. It is caught by the flag, by
                    // the loader's state, or by an expander from an earlier expand on this
                    // instance that was cancelled.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null playlist covers the STALE, NOT_FOUND, ERROR_LOADING and failed
                    // outcomes. The NOT_LOADED broadcast carries the status loadPlaylist set, so
                    // receivers can tell these apart.
                    if (playlist != null) {
                        // Loaded successfully, so notify that the playlist has been loaded
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is assigned before the broadcast is sent, so
                            // receivers calling getLoadedPlaylist see the new playlist.
                            loadedPlaylist = playlist;
                            bcast.putExtra(EXTRA_FILENAME, filename);
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bcast);
                        }

                    } else {
                        // Unable to load, so broadcast that there is no playlist loaded
                        Intent bcast = new Intent();
                        bcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_STATUS, status.name());
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(bcast);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that an earlier load, expand or setLoadedPlaylist
                // left in the static field.
                final Playlist currentPlaylist = getLoadedPlaylist();
                String currentPlaylistId;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four extras must name string-array resources. A missing extra defaults to 0,
                // which getStringArray rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, an empty filename turns save off, but a null filename passes this
                // test; savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;

                // A cancel that arrives before work starts reports CANCELLED_EXPANDING here.
                // Because expanded stays null, the !cancelRequested test further down stops a
                // second error broadcast.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] trackNames = res.getStringArray(titlesResId);
                            String[] trackDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copying these fields keeps the expanded playlist's location and file
                            // naming the same as the loaded one.
                            expander.directory = currentPlaylist.directory;
                            expander.fileType = currentPlaylist.fileType;
                            expander.baseName = currentPlaylist.baseName;
                            expander.extension = currentPlaylist.extension;
                            expanded = expander.expand(fileNames, trackNames, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand() returns early, so loadedPlaylist keeps the unexpanded
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (expanded != null) {
                    // AudioService is told before the broadcast and before loadedPlaylist is
                    // replaced.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService
                    AudioService.onPlaylistExpanded(expanded);

                    // Notify that the playlist has been expanded
                    if (expanded != null) {
                        Intent bcast = new Intent();
                        bcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expanded;
                        bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(bcast);
                    }

                    // Saving runs after the broadcast, so receivers get PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the save error.
                    if (save) {
                        savePlaylist(expanded, filename);
                    }

                } else if (!cancelRequested) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save writes whatever playlist is loaded now; if there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist busyPlaylist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(busyPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, since cancelling actions are handled in
                // onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * This returns a playlist only when the file loads, is not cancelled or failed, and is fresh
     * enough. Otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is captured before loading, so the time spent reading the file does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // For example, a timestamp 10,000 ms before now with maxAge 86,400,000 is fresh. A
                // timestamp after now gives a negative age and is treated as stale.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for
                    // cancellation, so it can receive a playlist whose load is then reported as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Bad input is reported as ERROR_SAVING with no file access.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the load's loader, so a cancel or onDestroy during the save acts on this
        // save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // Saved successfully, so notify that the playlist has been saved
                setStatus(PlaylistStatus.SAVED);
                Intent bcast = new Intent();
                bcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                bcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(bcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /*
     * Cancelling busy actions
     */

    /**
     * If the intent contains the ACTION_CANCEL action, set the 'cancelRequested' property to true,
     * cancel any running load or expansion and stop the service. The intent is then passed on to
     * IntentService's onStartCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    // The state is set directly on the loader, whereas the expander is cancelled
                    // through its own method.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Broadcasting
     */

    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(getPrefix() + "broadcast.ERROR");
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(bcast);
    }

    /*
     * Static methods
     */

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567806.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusVal);
        }
        return status;
    }

    /**
     * Every broadcast action above is this prefix followed by "broadcast.<EVENT>".
     */
    static public String getPrefix() {
        return "com.lorrerel.rashed_almajid2.Audio567806.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These checks use the persisted status, not an instance field, so any component with a
     * ContextWrapper can call them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Save the current status to a shared preference, replacing the previous status tracked.
     * @param status the status to write
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567806.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /*
     * Overrides
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent broadcasts; the IntentService lifecycle calls
        // onCreate first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
