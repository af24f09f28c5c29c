/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners as a local broadcast. Every step records a PlaylistStatus
 * through setStatus, which keeps it in a volatile field and commits it to private shared
 * preferences, so the static helpers can answer from any component through readStatus. The current
 * playlist lives in the static sPlaylist. A successful load or expand replaces it, and expand and
 * save read from it. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks after loading or expanding.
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

public class Audio567796_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.";
  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_PREFIX = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  static final String SHARED_PREFS_NAME = "com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager";

  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  // for loading and saving playlists
  private volatile Playlist.PlaylistLoader playlistLoader;
  // for expanding the playlist
  private volatile Playlist.PlaylistExpander playlistExpander;
  // for sending local broadcast messages
  private LocalBroadcastManager mBroadcastManager;

  /**
   * Holds the last value passed to setStatus. broadcastError and the not-loaded response read it,
   * so listeners receive the reason, for example NOT_FOUND or STALE.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Nothing in this class sets it back to false, so later expand requests on the
   * same instance report CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled; // to interrupt in the middle of loading or expanding

  // storage for current playlist
  private static Playlist sPlaylist;

  /**
   * Static method for building an intent to load a playlist
   */
  static Intent buildLoadIntent(Context ctx, String filename) {
    // The explicit component sends the intent to this service, and the action string selects the
    // load branch in onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Audio567796_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // With 0 the age check in loadPlaylist is skipped, so a cached file of any age is accepted.
    // Only intents that lack this extra get the one-day default in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Non-zero time means cached playlist must be younger than that number of millisecond
    return intent;
  }

  public Audio567796_PlaylistManager() {
    super("Audio567796_PlaylistManager");
  }

  /**
   * Tries to load playlist from local file. Returns the playlist, or null if it could not be used
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader == null) {
      return playlist;
    }

    try {
      // The current time is taken before loading, and the file's timestamp is later compared
      // against it.
      long now = System.currentTimeMillis();
      playlistLoader.load(this, filename);
      // On cancel or failure the status stays LOADING, as set by onHandleIntent. The caller then
      // tells cancellation apart through isCancelled.
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        // loading was cancelled or failed
        return playlist;
      }

      // For example, with maxAgeMillisecs 86,400,000 and a file stamped 90,000,000 ms before now,
      // ageMillis exceeds the limit, so the status becomes STALE and null is returned. A negative
      // age, meaning a timestamp ahead of now, is also treated as stale.
      long ageMillis = now - playlistLoader.timestamp;
      if (maxAgeMillisecs > 0 &&
          (ageMillis < 0 ||
              ageMillis > maxAgeMillisecs)) {
        // don't want to use old playlist file
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      // The playlist is read only after it passes the age check. AudioService is told about it
      // before onHandleIntent stores it in sPlaylist.
      playlist = playlistLoader.read(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }


  /**
   * Returns the value that setStatus last committed, or UNKNOWN when no status has ever been
   * stored.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = context.getSharedPreferences(Audio567796_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      if (sharedPrefs.contains(SHARED_PREFS_STATUS_KEY)) {
        String statusString = sharedPrefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Replaces sPlaylist directly. Later expand and save requests then work from this playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    sPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A missing playlist or an empty or null filename reports ERROR_SAVING without attempting a
    // write, and the broadcast may carry no filename.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is written before the write so that onDestroy leaves this loader running and
    // isSavingOrExpanding reports true.
    setStatus(PlaylistStatus.SAVING);

    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null) {
      return;
    }

    try {
      playlistLoader.save(this, filename);

      // The status is committed before the broadcast, so a receiver that calls readStatus already
      // sees SAVED.
      setStatus(PlaylistStatus.SAVED);

      // notify listeners that the playlist was saved
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      mBroadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      // Save operation failed
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  // Convenience method for writing status to shared prefs and the volatile variable
  private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
  /**
   * commit writes synchronously, so each status is stored before the broadcast that follows it is
   * sent.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
      if (sharedPrefsEditor != null) {
        sharedPrefsEditor.putString(SHARED_PREFS_STATUS_KEY, status.name());
        sharedPrefsEditor.commit();
      }
    }
  }

  /**
   * Expand failures pass a playlist id, while load and save failures pass null and carry only the
   * filename and status.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    mBroadcastManager.sendBroadcast(intent);
  }


  //===================================================================
  // static accessor methods
  //===================================================================

  static Playlist getCurrentPlaylist() {
    return sPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so callers need no reference to the
   * running service.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus stat = readStatus(ctx);
    return stat == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus stat = readStatus(ctx);
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus stat = readStatus(ctx);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }

  //===================================================================
  // Overridden methods
  //===================================================================

  @Override
  public void onCreate() {
    // IntentService calls onCreate before delivering any intent, so mBroadcastManager is set
    // before onHandleIntent uses it.
    super.onCreate();

    // initialize broadcast manager
    mBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Status is read once here. A save in progress is left to finish, and a load is stopped by
    // marking its loader CANCELLED.
    PlaylistStatus s = status;
    if (s != PlaylistStatus.SAVING) { // let saves continue
      if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    // Stops a running expansion so that the expand branch takes its cancelled path.
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default (86,400,000 ms) applies only when the extra is absent.
        // buildLoadIntent always supplies 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000*60*60*24*1); // 1 day
        if (filename != null && !"".equals(filename)) {
          final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loadPlaylist returns and takes precedence over a loaded
          // playlist. In that case sPlaylist is left unchanged.
          if (cancelled ||
              ((playlistLoader != null) && playlistLoader.isCancelled()) ||
              ((playlistExpander != null) && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (newPlaylist != null) {
            // success -- send out broadcast message telling anyone and everyone
            Intent responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // sPlaylist is assigned before the broadcast, so receivers calling getCurrentPlaylist
            // see the new playlist.
            sPlaylist = newPlaylist;
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            mBroadcastManager.sendBroadcast(responseIntent);
          } else {
            // failed to load!
            Intent responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status set inside loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, tells
            // listeners why the load failed.
            responseIntent.putExtra(EXTRA_STATUS, status.name());
            responseIntent.putExtra(EXTRA_FILENAME, filename);
            mBroadcastManager.sendBroadcast(responseIntent);
          }
        } else {
          // failed to load!
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        // Need to expand current playlist
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a local snapshot so that a setCurrentPlaylist call during expansion does not
        // change the source playlist.
        final Playlist priorPlaylist = sPlaylist;
        if (priorPlaylist != null) {
          String playlistId = priorPlaylist.id;

          // extract resource ids
          int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveFlag = false;
          // The save flag is read only when the filename is not empty. A null filename still
          // reaches this point, and savePlaylist then reports ERROR_SAVING.
          if (!"".equals(filename)) {
            // do not use this flag unless a filename is given
            saveFlag = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, priorPlaylist.id);
          } else {
            if (priorPlaylist != null) {
              final Resources res = getResources();
              if (res != null) {
                // expand playlist
                playlistExpander = new Playlist.PlaylistExpander(priorPlaylist.id, priorPlaylist.name);
                if (playlistExpander != null) {
                  // The four arrays are handed to expand together, alongside the prior playlist's
                  // id and name.
                  final String[] files = res.getStringArray(filesArrayResId);
                  final String[] titles = res.getStringArray(titlesArrayResId);
                  final String[] descriptions = res.getStringArray(descriptionsArrayResId);
                  final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                  // Copies source, options, settings and extras so that the expanded playlist
                  // keeps the prior playlist's configuration.
                  playlistExpander.source = priorPlaylist.source;
                  playlistExpander.options = priorPlaylist.options;
                  playlistExpander.settings = priorPlaylist.settings;
                  playlistExpander.extras = priorPlaylist.extras;
                  // This expands the prior observed playlist
                  newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // Catches a cancel issued through onStartCommand during expand. It returns before
          // sPlaylist is replaced or any save happens.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            // cancelled!
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          // Order matters here: EXPANDED is recorded, AudioService is notified, sPlaylist is
          // replaced and the broadcast is sent, and only then does the optional save run. The
          // status therefore moves on to SAVING and then SAVED or ERROR_SAVING.
          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist, before sPlaylist is replaced.
            AudioService.onPlaylistExpanded(newPlaylist);

            // success -- send out broadcast message telling anyone and everyone
            Intent responseIntent = new Intent();
            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sPlaylist = newPlaylist;
            responseIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            mBroadcastManager.sendBroadcast(responseIntent);

            if (saveFlag) {
              savePlaylist(newPlaylist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // no prior playlist!
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // With no current playlist, expansion is impossible, so the error carries neither a
          // filename nor an id.
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        // Saves whatever sPlaylist holds at this moment. savePlaylist sets SAVING again and
        // handles a null playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        final Playlist pl = sPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(pl, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // even while the worker is busy with an earlier intent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The intent is still passed to IntentService and queued. A cancel intent then reaches
    // onHandleIntent, where its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
