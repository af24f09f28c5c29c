/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, while CANCEL is acted on at once in onStartCommand on the main thread. The volatile
 * fields carry the cancel flag and the current loader and expander between those threads. Each
 * step records a PlaylistStatus in private SharedPreferences, which other components poll through
 * readStatus and the is* helpers, and reports its outcome as a local broadcast. The static
 * loadedPlaylist links the actions: LOAD stores it, EXPAND reads and replaces it, and SAVE writes
 * it out, so EXPAND and SAVE need a playlist loaded or set beforehand.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

public class Audio567784_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value persisted by setStatus; error and not-loaded broadcasts copy its
     * name.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker between steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance and read by callers through getLoadedPlaylist; it stays null until
     * a load or expansion succeeds or setLoadedPlaylist is called.
     */
    private static Playlist loadedPlaylist;

    public Audio567784_PlaylistManager()
    {
        super("Audio567784_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Updates the field, then persists the enum name synchronously with commit, so a readStatus
     * right after this call sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        this.status = newStatus;

        final android.content.SharedPreferences prefs =
            this.getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that names no enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
            context.getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager", android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The returned string is the common start of every action and broadcast name in this class,
     * but not of its extra keys.
     */
    public static java.lang.String getPrefix()
    {
        return "com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.";
    }

    /**
     * Targets this service explicitly and sets max age 0, which loadPlaylist treats as accepting a
     * saved playlist of any age; a LOAD intent without this extra gets 24 hours instead.
     */
    static android.content.Intent createLoadIntent(android.content.Context context, final java.lang.String playlistFilename)
    {
        android.content.Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.action.LOAD",
                                                   null,
                                                   context,
                                                   Audio567784_PlaylistManager.class);

        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static void setLoadedPlaylist(Playlist result)
    {
        Audio567784_PlaylistManager.loadedPlaylist = result;
    }

    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(final java.lang.String playlistFilename, final java.lang.String playlistId)
    {
        android.content.Intent intent = new Intent();

        intent.setAction("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFilename != null)
        {
            intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and its
     * timestamp is within maxAgeMillis; on cancel or failure the status is left as the caller set
     * it. With a 24-hour limit, a timestamp 25 hours old gives a delta above the limit and STALE,
     * and a timestamp in the future gives a negative delta and also STALE.
     */
    private com.lorrerel.rashed_almajid2.Playlist loadPlaylist(final java.lang.String playlistFilename, long maxAgeMillis)
    {
        com.lorrerel.rashed_almajid2.Playlist result = null;
        this.loader = new com.lorrerel.rashed_almajid2.Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // Sampled before load, so the age is measured from when the request started.
                long currentTimeMillis = System.currentTimeMillis();

                this.loader.load(this, playlistFilename);
                if (! this.loader.isCancelled() && ! this.loader.hasFailed())
                {
                    final long delta = currentTimeMillis - this.loader.timestamp;
                    if (maxAgeMillis <= 0 || ! (delta < 0 || delta > maxAgeMillis))
                    {
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts PLAYLIST_LOADED.
                        result = this.loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (java.io.FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be recorded instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Any path that misses the early return after a successful save ends in ERROR_SAVING and an
     * error broadcast: a null playlist, a null or empty filename, or an IOException from the
     * loader.
     */
    private void savePlaylist(final com.lorrerel.rashed_almajid2.Playlist pi, final java.lang.String playlistFilename)
    {
        if (pi != null && playlistFilename != null && ! "".equals(playlistFilename))
        {
            this.setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(pi);
            if (this.loader == null)
            {
                return;
            }
            try
            {
                this.loader.save(this, playlistFilename);
                this.setStatus(PlaylistStatus.SAVED);

                android.content.Intent intent = new Intent();

                intent.setAction("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", playlistFilename);

                // PLAYLIST_SAVED carries only the filename, not a status or playlist id.
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (java.io.IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFilename, null);
    }

    static Playlist getLoadedPlaylist()
    {
        return Audio567784_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(android.content.ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                    || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                    || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained here so that onHandleIntent, which runs after onCreate, can send its results.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so a CANCEL reaches a load or expansion still running on the
        // worker; the intent still goes to super afterwards and later reaches onHandleIntent,
        // where it does nothing.
        if (intent != null)
        {
            final java.lang.String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                if (this.loader != null)
                {
                    // Marks the loader cancelled directly so the isCancelled checks in
                    // onHandleIntent see it.
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader busy while status is SAVING is not marked cancelled, so a save under way is
        // left alone; any other load or save in progress is cancelled, as is a running or pending
        // expander.
        if (this.status != PlaylistStatus.SAVING
            && this.loader != null
            && (this.loader.isLoading() || this.loader.isSaving()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null
            && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final java.lang.String action = intent.getAction();

            if ("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted first so pollers see it for the whole request, and each
                // outcome below overwrites it.
                this.setStatus(PlaylistStatus.LOADING);

                final java.lang.String  playlistFilename = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L); // max age defaults to 24 hours

                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                com.lorrerel.rashed_almajid2.Playlist pi = loadPlaylist(playlistFilename, maxAgeMillis);

                // Cancellation is checked after loading returns, so a cancelled request reports
                // CANCELLED_LOADING through the error broadcast even if a playlist was read.
                if (this.cancelled
                    || (this.loader != null && this.loader.isCancelled())
                    || (this.expander != null && this.expander.isCancelled()))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if (pi != null)
                {
                    if (pi != null)
                    {
                        android.content.Intent result = new Intent();

                        result.setAction("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getLoadedPlaylist find this playlist.
                        Audio567784_PlaylistManager.setLoadedPlaylist(pi);
                        result.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", playlistFilename);
                        result.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", pi.id);

                        this.broadcastManager.sendBroadcast(result);
                    }
                }
                else
                {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed loader,
                    // where status is still LOADING; the status extra tells these apart.
                    android.content.Intent result = new Intent();

                    result.setAction("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", this.status.name());
                    result.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", playlistFilename);

                    this.broadcastManager.sendBroadcast(result);
                }
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.action.EXPAND".equals(action))
            {
                // Status becomes EXPANDING even when no playlist is loaded; that case ends in
                // ERROR_EXPANDING with no ids in the broadcast.
                this.setStatus(PlaylistStatus.EXPANDING);

                final com.lorrerel.rashed_almajid2.Playlist pl = Audio567784_PlaylistManager.getLoadedPlaylist();
                if (pl != null)
                {
                    final java.lang.String sourcePlaylistId = pl.id;

                    // Each id names a string array resource handed to the expander; a missing
                    // extra gives 0.
                    final int audioFilesResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int audioTitlesResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int audioInfoResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final java.lang.String playlistFilename = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
                    // Save only if the filename is not empty and the
                    // caller has indicated that we should save.
                    final boolean shouldSave = (playlistFilename== null || ! "".equals(playlistFilename))
                                            && intent.getBooleanExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    com.lorrerel.rashed_almajid2.Playlist result = null;

                    // A cancel that arrived before expansion skips it and reports
                    // CANCELLED_EXPANDING with the source playlist id.
                    if (this.cancelled)
                    {
                        result = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                    }
                    else if (pl != null)
                    {
                        final android.content.res.Resources resources = this.getResources();
                        if (resources != null)
                        {
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (this.expander != null)
                            {
                                final java.lang.String[] files = resources.getStringArray(audioFilesResId);
                                final java.lang.String[] titles = resources.getStringArray(audioTitlesResId);
                                final java.lang.String[] descriptions = resources.getStringArray(audioInfoResId);
                                final java.lang.String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander is seeded with the loaded playlist's own lists
                                // before expand receives the resource arrays and build produces
                                // the result.
                                this.expander.files = pl.files;
                                this.expander.titles = pl.titles;
                                this.expander.descriptions = pl.descriptions;
                                this.expander.trackTypes = pl.trackTypes;

                                result = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion discards the result: CANCELLED_EXPANDING and the
                    // source id are reported, and loadedPlaylist keeps the unexpanded playlist.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    if (result != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before it is stored.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null)
                        {
                            android.content.Intent intent_result = new Intent();

                            intent_result.setAction("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent_result.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // version.
                            Audio567784_PlaylistManager.setLoadedPlaylist(result);
                            intent_result.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", result.id);

                            this.broadcastManager.sendBroadcast(intent_result);
                        }

                        // The save comes after the expanded broadcast, so PLAYLIST_EXPANDED is
                        // sent before PLAYLIST_SAVED or the save error.
                        if (shouldSave)
                        {
                            this.savePlaylist(result, playlistFilename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // A null result with no cancel flag counts as an expansion failure.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE always writes the static loadedPlaylist; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                java.lang.String playlistFilename = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Audio567784_PlaylistManager.getLoadedPlaylist(), playlistFilename);
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567784.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
