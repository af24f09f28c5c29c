/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService, one
 * request at a time, chosen by the intent action. Each step records its progress as a
 * PlaylistStatus, both in a field and in private shared preferences, so the static query methods
 * can report it from any context. The current playlist is held in a static field: a load sets it,
 * an expand replaces it with the expanded copy, and a save writes it out. Results go out as local
 * broadcasts, and a CANCEL intent is handled straight away in onStartCommand rather than waiting
 * in the queue.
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

public class Audio567785_PlaylistManager extends IntentService
{
  /**
   * Shared across the process; a LOAD or EXPAND replaces it on success, and SAVE and EXPAND read
   * whatever it holds at the time they run.
   */
  private static Playlist loadedPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast send this
   * field, so setStatus must run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio567785_PlaylistManager()
  {
    super("Audio567785_PlaylistManager");
  }

  /**
   * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist; without the
   * extra, onHandleIntent would use 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.LOAD", null, context, Audio567785_PlaylistManager.class);
    intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return "com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * Reads the status stored by setStatus, falling back to UNKNOWN when no status has been stored;
   * a stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns the playlist only when the loader finishes without being cancelled or failing and the
   * data is recent enough. A cancelled or failed load returns null without changing the status, so
   * it stays LOADING for onHandleIntent to report.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        long startedAt = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // A positive maximum age rejects saved playlists that are too old or dated in the future
          long age = startedAt - this.playlistLoader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Any null or empty argument, or an IOException from the save, leads to ERROR_SAVING plus an
   * error broadcast; only a completed save sends PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * commit writes the preference before returning, so getStatus called straight afterwards sees
   * the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status together with whichever identifiers are known; null values are left
   * out of the intent rather than added as empty extras.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can pass a null intent, for example when the system restarts the service;
    // there is nothing to act on then.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
      // Falls back to one day when the extra is absent; createLoadIntent always passes 0, which
      // disables the check.
      long maxAgeMillis = intent.getLongExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checks both the service-wide flag set by CANCEL and the loader's own state, because a
        // cancel can arrive after loadPlaylist has already returned.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          loadedPlaylist = playlist;
          broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcastManager.sendBroadcast(broadcast);
        }
        else
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
          this.localBroadcastManager.sendBroadcast(broadcast);
        }
      }
    }
    else if ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = loadedPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      // The caller must supply all four ids; 0 is not a valid resource id, and getStringArray
      // throws Resources.NotFoundException for it.
      int filesResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A missing FILENAME extra still passes this test; the later save then finds a null filename
      // and reports ERROR_SAVING.
      if (!"".equals(filename))
        saveAfterExpanding = intent.getBooleanExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expanded playlist keeps the details of the loaded one
            Playlist.PlaylistExpander expander = this.playlistExpander;
            expander.description = sourcePlaylist.description;
            expander.image = sourcePlaylist.image;
            expander.creator = sourcePlaylist.creator;
            expander.info = sourcePlaylist.info;
            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Cancellation takes priority over a finished result, so a playlist expanded just before a
      // cancel is discarded and loadedPlaylist keeps the unexpanded one.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // Replaces the shared playlist, so a later SAVE writes the expanded version.
          loadedPlaylist = expandedPlaylist;
          broadcast.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.localBroadcastManager.sendBroadcast(broadcast);
        }
        // Runs on the same worker thread right after the expansion, so the status moves from
        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      }
      else if (!cancelled)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.SAVE".equals(action))
    {
      // The status is set here and again inside savePlaylist; a null filename or a missing loaded
      // playlist ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = loadedPlaylist;
      String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, filename);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancelling is handled here so that it does not wait behind the queued work
    if ((intent != null) && ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
