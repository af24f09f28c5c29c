/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * check progress from other components without binding to the service. A loaded or expanded
 * playlist becomes the static current playlist, which later EXPAND and SAVE requests work on, so a
 * LOAD has to succeed first. CANCEL is caught in onStartCommand on the main thread and reaches the
 * busy worker through volatile fields.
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

public class Audio567795_PlaylistManager extends IntentService {

  /**
   * Set in onCreate, and every broadcast helper uses it, so none of them may run before onCreate.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Mirrors the persisted status; broadcastError and broadcastPlaylistNotReady send its name to
   * receivers.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives one service instance and is shared with callers of setCurrentPlaylist
   * and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy mark these cancelled from the main thread while
   * the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader storage;
  private volatile Playlist.PlaylistExpander builder;
  private volatile boolean cancelled = false;

  public Audio567795_PlaylistManager() {
    super("Audio567795_PlaylistManager");
  }

  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio567795_PlaylistManager.class);
    intent.putExtra(getExtraPrefix() + "FILENAME", filename);
    // 0 means no max age
    intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the stored playlist, or null when the load was cancelled or failed, the file was
   * missing, an I/O error occurred or the copy was too old.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist pl = null;
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage == null) { return pl; }
    try {
      long refreshStartedAt = System.currentTimeMillis();
      storage.load(this, filename);
      // Returns without changing the status, so it stays LOADING and onHandleIntent decides
      // between a cancel error and a not-ready broadcast.
      if (storage.isCancelled() || storage.hasFailed()) {
        return pl;
      }
      // Age runs from just before load() to the loader's timestamp: with maxAgeMillis 1000, a
      // start of 5000 and a timestamp of 3000, age is 2000, so the status becomes STALE. A
      // negative age, meaning a timestamp after the start, also counts as stale, and a
      // maxAgeMillis of zero or less skips the check.
      long age = refreshStartedAt - storage.timestamp;
      if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      } else {
        pl = storage.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(pl);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return pl;
  }

  /**
   * Reads the status last persisted by any instance and defaults to UNKNOWN when none is stored;
   * valueOf throws IllegalArgumentException if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = ctxWrapper.getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE);
    if (null != sp && sp.contains(getStatusKey())) {
      status = PlaylistStatus.valueOf(sp.getString(getStatusKey(), PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private static String getPreferencesKey() {
    return "com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager";
  }

  private static String getStatusKey() {
    return "STATUS";
  }

  public static String getActionPrefix() {
    return "com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.";
  }

  private static String getExtraPrefix() {
    return "com.lorrerel.rashed_almajid2.PlaylistManager.extra.";
  }


  static void setCurrentPlaylist(Playlist pl) {
    currentPlaylist = pl;
  }

  /**
   * A null playlist or a null or empty filename fails before anything is written. On success the
   * status becomes SAVED and PLAYLIST_SAVED carries the filename, and an IOException gives
   * ERROR_SAVING.
   */
  private void savePlaylist(Playlist pl, String filename) {
    if (pl == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.storage = new Playlist.PlaylistLoader(pl);
    if (this.storage == null) {
      return;
    }
    try {
      storage.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent i;
      i = new Intent();
      i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(getExtraPrefix() + "FILENAME", filename);
      broadcaster.sendBroadcast(i);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field changes first. The preference write uses commit, which writes synchronously, so a
   * getStatus call right after sees the new value. If the preferences or editor are null, only the
   * field changes.
   */
  private void setStatus(PlaylistStatus ps) {
    status = ps;
    SharedPreferences sp = getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE);
    if (null == sp) { return; }
    SharedPreferences.Editor editor = sp.edit();
    if (null == editor) { return; }
    editor.putString(getStatusKey(), status.name());
    editor.commit();
  }

  /**
   * Carries the current status so receivers can tell which step failed; filename and playlist id
   * are added only when they are non-null.
   */
  private void broadcastError(String filename, String pl_id) {
    Intent i = new Intent();
    i.setAction(getActionPrefix() + "broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(getExtraPrefix() + "STATUS", status.name());
    if (filename != null) { i.putExtra(getExtraPrefix() + "FILENAME", filename); }
    if (pl_id != null) { i.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl_id); }
    broadcaster.sendBroadcast(i);
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Like the two helpers below, it reads the persisted status, so it still answers after the
   * service has stopped.
   */
  static boolean isExpanding(ContextWrapper ctxWrapper) {
    PlaylistStatus stat = getStatus(ctxWrapper);
    return stat == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
    PlaylistStatus stat = getStatus(ctxWrapper);
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
    PlaylistStatus stat = getStatus(ctxWrapper);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader still loading or saving is marked cancelled unless the recorded status is SAVING,
    // which lets a save in progress go on, and an expander still running or pending is cancelled.
    if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
      storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (builder != null && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) { return; }

    final String action = intent.getAction();
    String filename;
    String pl_id;

    // A missing or empty filename fails at once. maxAge falls back to 86400000 ms, 24 hours, when
    // the extra is absent, while createLoadIntent passes 0 and so turns the age check off.
    if ((getActionPrefix() + "action.LOAD").equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
      long maxAge = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist pl = loadPlaylist(filename, maxAge);
      // Checked after the load returns because onStartCommand can set these flags at any point
      // during it, and a cancel overrides whatever the load produced.
      if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (pl != null) {
        // The assignment stores the playlist in the static field and passes the same object on.
        broadcastPlaylist(Audio567795_PlaylistManager.this.currentPlaylist = pl, filename);
      } else {
        // A null result covers stale, not found and I/O errors, and the broadcast's status tells
        // them apart.
        broadcastPlaylistNotReady(filename);
      }
      return;
    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist pl = Audio567795_PlaylistManager.this.currentPlaylist;
      if (pl == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      pl_id = pl.id;
      // Each resource id is 0 when its extra is absent, and getStringArray throws
      // Resources.NotFoundException for an id that does not exist.
      int tracks = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
      int titles = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
      int descriptions = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
      int trackTypes = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
      filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
      // A null filename passes the empty-string test, so save can be true then, and savePlaylist
      // reports ERROR_SAVING.
      boolean save = !"".equals(filename)
          && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
      Playlist expandedPl;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, pl.id);
        expandedPl = null;
        return;
      } else {
        expandedPl = (pl == null)
            ? null
            : buildPlaylist(getResources(), pl, tracks, titles, descriptions,
                trackTypes);
      }
      // Checked after building because a CANCEL may arrive while the expander runs.
      if (builder != null && builder.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, pl_id);
        return;
      } else if (expandedPl != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPl);
        broadcastExpandedPlaylist(Audio567795_PlaylistManager.this.currentPlaylist = expandedPl);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, pl_id);
        return;
      }
      // Runs only after a successful expansion and its broadcast, and savePlaylist sends its own
      // result broadcasts.
      if (save) {
        savePlaylist(expandedPl, filename);
      }
      return;
    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
      // Saves whatever playlist is current, and with none, savePlaylist sets ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(Audio567795_PlaylistManager.this.currentPlaylist,
          intent.getStringExtra(getExtraPrefix() + "FILENAME"));
      return;
    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
    // still busy instead of waiting in the queue. stopSelf leads to onDestroy, which cancels
    // anything still running, and super still queues the intent, which onHandleIntent ignores.
    if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (builder != null) {
        builder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sends only the filename and playlist id, and receivers can fetch the playlist itself with
   * getCurrentPlaylist.
   */
  private void broadcastPlaylist(Playlist pl, String filename) {
    if (pl == null) {
      return;
    }
    Intent i = new Intent();
    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(getExtraPrefix() + "FILENAME", filename);
    i.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
    broadcaster.sendBroadcast(i);
  }

  private void broadcastPlaylistNotReady(String filename) {
    Intent i = new Intent();
    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(getExtraPrefix() + "STATUS", status.name());
    i.putExtra(getExtraPrefix() + "FILENAME", filename);
    broadcaster.sendBroadcast(i);
  }

  /**
   * Like the loaded broadcast, it carries only the id of the playlist just stored as current.
   */
  private void broadcastExpandedPlaylist(Playlist pl) {
    if (pl == null) {
      return;
    }
    Intent i = new Intent();
    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(getExtraPrefix() + "PLAYLIST_ID", pl.id);
    broadcaster.sendBroadcast(i);
  }

  /**
   * Copies id, name, source URL, creator, last-updated time and description into a new expander,
   * then expands it from four string arrays read from resources. The expander is kept in builder
   * so onStartCommand and onDestroy can cancel it.
   */
  private Playlist buildPlaylist(Resources res,
                                 Playlist playlistWithExpanded,
                                 int tracks, int titles,
                                 int descriptions, int trackTypes) {

    if (res == null) {
      return null;
    }
    builder = new Playlist.PlaylistExpander(playlistWithExpanded.id, playlistWithExpanded.name);
    if (builder == null) {
      return null;
    }
    String[] trackFiles = res.getStringArray(tracks);
    String[] trackTitles = res.getStringArray(titles);
    String[] trackDescriptions = res.getStringArray(descriptions);
    String[] trackTypeNames = res.getStringArray(trackTypes);
    Playlist.PlaylistExpander expander = builder;
    expander.sourceUrl = playlistWithExpanded.sourceUrl;
    expander.creator = playlistWithExpanded.creator;
    expander.lastUpdated = playlistWithExpanded.lastUpdated;
    expander.description = playlistWithExpanded.description;
    return expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypeNames)
        .build();
  }
}
