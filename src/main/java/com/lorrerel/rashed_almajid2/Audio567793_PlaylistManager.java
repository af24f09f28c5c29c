/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD puts its result in the static
 * loadedPlaylist. A later EXPAND reads that playlist, builds an expanded one from string-array
 * resources and puts it back, and SAVE writes whatever is held there to a file. Each status change
 * goes through setStatus, which also stores it in a private SharedPreferences entry so the static
 * getStatus helpers can read it without a service instance. CANCEL is acted on in onStartCommand,
 * before it waits in the queue, by flagging the service, the current loader and the current
 * expander.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio567793_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.lorrerel.rashed_almajid2.Audio567793.PlaylistManager.";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
	        ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix rather than ACTION_PREFIX, so any code building or reading these
     * intents must use these exact key strings.
     */
    private static final String EXTRA_PREFIX = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the persisted status. Both setStatus and
     * getStatus open it under this name.
     */
    private static final String STATUS_PREFS = "com.lorrerel.rashed_almajid2.Audio567793.PlaylistManager";

    private static final String STATUS_PREF_NAME = "STATUS";
	
	/**
	 * Replaced by each load and each save. It is volatile because onStartCommand and onDestroy run
	 * on the main thread and change its state while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status. Each broadcast built from it puts its name into
     * EXTRA_STATUS, and setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared here. Every LOAD or EXPAND that this instance
     * handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance. It links a LOAD to a later EXPAND or SAVE, and
     * getLoadedPlaylist and setLoadedPlaylist also read and replace it.
     */
    private static Playlist loadedPlaylist;

    public Audio567793_PlaylistManager() {
        super("Audio567793_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onHandleIntent sends every result through this manager and needs it
        // before the first intent is handled.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still running is marked cancelled unless the status is SAVING, so a save
        // in progress is left alone when the service is destroyed.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // CANCEL is handled here on the main thread so it can reach work already running on the
        // worker thread instead of waiting behind it in the queue.
        if ((pIntent != null) && ACTION_CANCEL.equals(pIntent.getAction())) {
            this.cancelled = true;

            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (this.expander != null) {
                this.expander.cancel();
            }

            stopSelf();
        }

        // Every intent, CANCEL included, is still handed on to the IntentService queue.
        // onHandleIntent does nothing when CANCEL comes up.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    /**
     * @param pIntent intent from caller
     */
    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day.
                final long maxAgeMilliseconds =
                    pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing filename fails at once with ERROR_LOADING, and the loader is
                // never created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns null on every rejection and sets the status that the
                // NOT_LOADED broadcast below reports.
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation is checked after loading. A load that succeeded is still reported
                // as a CANCELLED_LOADING error if a cancel arrived in the meantime.
                if (this.cancelled ||
                        (this.loader != null) && this.loader.isCancelled() ||
                        (this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // The NOT_LOADED broadcast carries whatever status loadPlaylist left. That is
                    // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reported
                    // failure without throwing.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;

                // EXPAND needs a playlist already set by an earlier LOAD or by setLoadedPlaylist.
                // Without one it fails with ERROR_EXPANDING and names neither a file nor an id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Get the resources to expand the unexpanded playlist with
                final int filesId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                // A save needs the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                            pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The id is captured so the cancellation and error broadcasts below can name the
                // playlist even when no expanded playlist exists.
                final String id = playlist.id;

                final Playlist expandedPlaylist;

                // If we've been cancelled then don't bother even trying
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                }
                else {
                    // Do the expansion.
                    if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Instantiate the expander.
                            this.expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                // Retrieve the passed in resources.
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] types = resources.getStringArray(typesId);

                                // Configure the expander with the passed-in playlist metadata.
                                final Playlist.PlaylistExpander expander = this.expander;
                                expander.name = playlist.name;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;

                                // Do the expanding.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }

                // A cancel that reached the expander while it was working wins over any result.
                // Nothing is published, stored or saved.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                // On success the steps run in this order: the audio service gets the expanded
                // playlist, it replaces loadedPlaylist, PLAYLIST_EXPANDED is sent, and only then
                // is it saved if that was requested.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Hand the playlist to the audio service.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Send a broadcast.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        this.loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever loadedPlaylist holds at this point. savePlaylist sets
                // SAVING again and rejects a null playlist or a missing filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(this.loadedPlaylist, pIntent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Loads the file with a fresh loader, gives up if the loader was cancelled or failed or the
     * data is too old, then reads the Playlist and hands it to AudioService. It returns null on
     * every rejection, and the status is unchanged when the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String pFilename, long pMaxAgeMilliseconds) {
        Playlist loadedPlaylist = null;
        try {
            this.loader = new Playlist.PlaylistLoader();

            if (this.loader != null) {
                // The time is taken before loading, so time spent in load does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();

                this.loader.load(this, pFilename);

                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return loadedPlaylist;
                }

                // If the playlist is too old, don't use it.
                final long age = now - this.loader.timestamp;
                // With a maximum age of 86400000 and a timestamp 90000000 ms before now, age
                // 90000000 is greater than 86400000, so the playlist is STALE. A timestamp in the
                // future gives a negative age and is also STALE. A maximum of 0 or less skips the
                // check.
                if ((pMaxAgeMilliseconds > 0) && ((age < 0) || (age > pMaxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }

                // The playlist is read only after the staleness check passes, so stale data never
                // reaches AudioService.
                loadedPlaylist = this.loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(loadedPlaylist);

                return loadedPlaylist;
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader, kept in this.loader where a cancel can reach it, and
     * writes it to pFilename. On success it sends PLAYLIST_SAVED with the filename. On an
     * IOException it sends an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        if ((pPlaylist == null) || (pFilename == null) ||
                "".equals(pFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(pPlaylist);
        if (this.loader != null) {
            try {
                this.loader.save(this, pFilename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(pFilename, null);
            }
        }
    }

    /**
     * Every failure shares one ERROR action, and receivers tell failures apart by EXTRA_STATUS, so
     * setStatus must run before each call. The filename and id are added only when they are not
     * null.
     */
    private void broadcastError(final String pFilename, final String pIdentifier) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (pFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pIdentifier != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pIdentifier);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes the preferences synchronously, so a getStatus call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus pNewStatus) {
        this.status = pNewStatus;

        SharedPreferences statusPref;
        if ((statusPref = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;
            if ((editor = statusPref.edit()) != null) {
                editor.putString(STATUS_PREF_NAME, pNewStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE will work on.
     */
    static void setLoadedPlaylist(Playlist pPlaylist) {
        loadedPlaylist = pPlaylist;
    }

    static Intent createLoadIntent(final Context pContext, final String pFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, pContext, Audio567793_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pFilename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws if the stored string does
     * not name a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper pWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPref;
        if (((statusPref = pWrapper.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE)) != null) &&
                statusPref.contains(STATUS_PREF_NAME)) {
            status = PlaylistStatus.valueOf(statusPref.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper pWrapper) {
        return getStatus(pWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper pWrapper) {
        final PlaylistStatus status = getStatus(pWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper pWrapper) {
        final PlaylistStatus status = getStatus(pWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
