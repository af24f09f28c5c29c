/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the step from the intent action. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static status helpers can query it from any
 * Context. A loaded or expanded playlist is kept in the static sharedPlaylist, which the expand
 * and save requests read, so a load or setSharedPlaylist must come first. Results go out as local
 * broadcasts, and a cancel intent is caught in onStartCommand so it can interrupt the request in
 * progress.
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
 * An {@link android.app.IntentService} that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audio567804_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; it keeps the expander of the latest expand request so a cancel can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED to
     * stop a read in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set true only by a cancel intent and not reset by this class, so it stays true for the rest
     * of this service instance; the load and expand paths check it.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives the service instance; set by a successful load or expand,
     * or by setSharedPlaylist, and used as the input of expand and save.
     */
    private static Playlist sharedPlaylist;

    /**
     * Created in onCreate; every broadcast in this class goes through it, so none can be sent
     * before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds a load request with a max age of 0, which turns the staleness check in loadPlaylist
     * off, so a stored playlist is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio567804_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates an IntentService. Invoked by your subclass's constructor.
     *
     */
    public Audio567804_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Audio567804_PlaylistManager");
    }

    /**
     * Loads a playlist
     *
     * @param filename      the file to load the playlist from
     * @param maxAgeMillisecs the maximum age of a playlist. If the stored playlist is older, its status will be
     *                                set to {@link PlaylistStatus#STALE} and null will be returned. Values of zero
     *                                or less disable the check.
     * @return a new Playlist instance or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before the load, so the age below is measured from when the
                // request started.
                long timeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                // a cancelled or failed read yields no playlist
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                // Age of the stored playlist: with the default max age of 86,400,000 ms, a
                // timestamp 90,000,000 ms before now gives an age of 90,000,000, which exceeds it
                // and marks the playlist STALE without reading it.
                timeMillisecs -= loader.timestamp;
                // A negative age, meaning a timestamp later than now, is also treated as stale; a
                // maxAgeMillisecs of zero or less skips both checks.
                if ((maxAgeMillisecs > 0) && (timeMillisecs < 0 || timeMillisecs > maxAgeMillisecs)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // Only this branch reads the playlist and notifies AudioService, and FRESH is
                    // stored before the caller broadcasts the result.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a loading error; the
                // caller then sends a not-loaded broadcast carrying that status.
                setStatus( PlaylistStatus.NOT_FOUND );
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by setStatus from the same preferences file, whose name is the
     * action prefix without its trailing dot, and returns UNKNOWN when none has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_PPM_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_PPM_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every request action and every broadcast action starts with this string, so receivers must
     * register for the full action, such as this prefix followed by broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves a playlist
     *
     * @param playlist the playlist to save
     * @param filename the file to save the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to the
        // ERROR_SAVING status and error broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the given playlist and replaces the field, so onDestroy and a
            // cancel see the save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the error handling below for the failure paths only.
                return; // success!
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on an IOException from save or on invalid input; status is set first because
        // broadcastError sends the current status.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the enum name with commit, which writes before returning, so
     * the stored status is current before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PPM_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with the current status name; filename and id are added only when
     * non-null, so an expand failure carries the playlist id and a load or save failure carries
     * the filename.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the shared playlist, or null if none has been set
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (PlaylistStatus.EXPANDING == readStatus( contextWrapper ));
    }

    /**
     * These checks read the persisted status, so they work from any Context but report only the
     * last stored step, not whether a request is waiting in the queue.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so a save in progress is not marked
        // cancelled; a running or pending expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the read
                // runs.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra uses the one-day default; createLoadIntent sets
                // 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is broadcast only when neither the cancel flag nor the loader or
                    // expander reports cancellation; otherwise status becomes CANCELLED_LOADING
                    // and an error is sent instead.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null playlist without cancellation is sent as not-loaded with the
                            // status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING when the loader failed without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(filename, null);
                    }
                }
                else {
                    // A null or empty filename ends the request as ERROR_LOADING.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );
                // Expanding reads the static playlist set by an earlier load or setSharedPlaylist;
                // with none, status becomes ERROR_EXPANDING and the error broadcast carries
                // neither filename nor id.
                Playlist originalPlaylist = sharedPlaylist;
                if (originalPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String id = originalPlaylist.id;
                    // Each resource ID defaults to 0 when its extra is absent; the IDs select
                    // string arrays passed to the expander in the order files, titles,
                    // descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only with a non-empty filename; a null filename still
                    // passes this test, and savePlaylist then ends with ERROR_SAVING.
                    final boolean save = ("".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before this point stops the request and reports
                    // CANCELLED_EXPANDING with the original id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null){
                            // The expander starts from the original id and name, and the copied
                            // description, image URL, author and link carry the original's
                            // metadata into the built playlist.
                            expander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.name);
                            String[] files = null, titles = null, descriptions = null, trackTypes = null;
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = originalPlaylist.description;
                                expander.imageUrl = originalPlaylist.imageUrl;
                                expander.author = originalPlaylist.author;
                                expander.link = originalPlaylist.link;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation during expansion takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // so a receiver calling getSharedPlaylist gets the expanded version
                            // and a later save writes it.
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs in the same request, after the expanded broadcast, and sets
                        // its own SAVING, SAVED or ERROR_SAVING status.
                        if (save)
                            savePlaylist(expandedPlaylist, filename);
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save writes whatever sharedPlaylist holds at this moment; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles the cancel action as soon as it is delivered, so that it takes effect while
     * another request is still being handled.
     * @param intent the original intent
     * @param flags the original flags
     * @param startId the original startId
     * @return the result of the superclass implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for a single worker thread, so a cancel handled in
        // onHandleIntent would wait behind the running request; here, on the main thread, it flags
        // and cancels the current loader and expander at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // The cancel intent is still passed to the superclass below, so it reaches
            // onHandleIntent, which does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Request actions include the prefix; the broadcast suffixes do not and are joined with the
     * prefix where each broadcast is sent.
     */
    static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",

            ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED",
            ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED",
            ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED",
            ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED",
            ACTION_BROADCAST_ERROR = "broadcast.ERROR",

    EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_STATUS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS",
            EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_PLAYLIST_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key of the status entry in the preferences file named after the action prefix.
     */
    private final static String PREFS_PPM_STATUS_KEY = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before widening to long.
     */
    private final static long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000;  // 1d
}
