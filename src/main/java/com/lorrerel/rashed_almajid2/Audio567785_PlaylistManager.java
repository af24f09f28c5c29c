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
 * Runs LOAD, EXPAND and SAVE one at a time on a worker thread. The status is mirrored into
 * SharedPreferences so other components can read it through getStatus.
 */
public class Audio567785_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared with callers of getLoadedPlaylist and setLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy write these fields on the main thread while
   * onHandleIntent reads them on the worker.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio567785_PlaylistManager()
  {
    super("Audio567785_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.LOAD", null, paramContext, Audio567785_PlaylistManager.class);
    localIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 turns the staleness check off; a missing extra means 24 hours instead.
    localIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  public static String getActionPrefix()
  {
    return "com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.";
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager", 0);
    // The stored string must be a PlaylistStatus name, because valueOf accepts nothing else.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", localPlaylistStatus.name()));
    return localPlaylistStatus;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before open, so the time spent opening counts toward the age.
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.hasFailed()))
        {
          // A positive maximum age rejects saved playlists that are too old or dated in the future
          long l2 = l1 - this.playlistLoader.timestamp;
          // With a maximum age of 86400000 and a timestamp 25 hours old, the age is 90000000,
          // which is over the limit, so the result is STALE.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // If the loader was cancelled or failed, this returns null and leaves the status as the
        // caller set it.
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
        // reports NOT_FOUND.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  /**
   * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
   * broadcast. A write that throws IOException ends the same way.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", paramString);
        this.localBroadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached only when the save did not return early after a successful write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  static void setLoadedPlaylist(Playlist paramPlaylist)
  {
    loadedPlaylist = paramPlaylist;
  }

  /**
   * commit writes synchronously, so getStatus already sees the new value when the broadcast that
   * follows goes out.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status, so setStatus has to run before this method.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.localBroadcastManager.sendBroadcast(localIntent);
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
    // A loader that is saving is not marked cancelled here.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  /**
   * A null intent, or an action that matches no branch, does nothing.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str4 = paramIntent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
      // 86400000 ms is 24 × 60 × 60 × 1000, one day.
      long l = paramIntent.getLongExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str4 == null) || ("".equals(str4)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str4, null);
      }
      else
      {
        Playlist localPlaylist1 = loadPlaylist(str4, l);
        // Cancellation is checked before the result, so a cancelled run reports CANCELLED_LOADING
        // even if a playlist was read.
        if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str4, null);
        }
        else if (localPlaylist1 != null)
        {
          Intent localIntent4 = new Intent();
          localIntent4.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent4.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast so that receivers calling getLoadedPlaylist get the new
          // playlist.
          loadedPlaylist = localPlaylist1;
          localIntent4.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", str4);
          localIntent4.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
          this.localBroadcastManager.sendBroadcast(localIntent4);
        }
        else
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
          // still LOADING after a cancelled or failed open.
          localIntent3.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", this.status.name());
          localIntent3.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", str4);
          this.localBroadcastManager.sendBroadcast(localIntent3);
        }
      }
    }
    else if ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = loadedPlaylist;
      if (localPlaylist2 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str2 = localPlaylist2.id;
      // Each of these extras must name a string array resource, because the default 0 is not a
      // valid resource id.
      int i = paramIntent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str3 = paramIntent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
      boolean bool = false;
      // A null filename still reads the save flag; savePlaylist then ends in ERROR_SAVING. An
      // empty filename turns saving off.
      if (!"".equals(str3))
        bool = paramIntent.getBooleanExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist localPlaylist3 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist2.id);
      }
      else if (localPlaylist2 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.name);
          if (this.playlistExpander != null)
          {
            String[] arrayOfFiles = localResources.getStringArray(i);
            String[] arrayOfTitles = localResources.getStringArray(j);
            String[] arrayOfDescriptions = localResources.getStringArray(k);
            String[] arrayOfTrackTypes = localResources.getStringArray(m);
            // The expanded playlist keeps the details of the loaded one
            Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
            localPlaylistExpander.description = localPlaylist2.description;
            localPlaylistExpander.image = localPlaylist2.image;
            localPlaylistExpander.creator = localPlaylist2.creator;
            localPlaylistExpander.info = localPlaylist2.info;
            localPlaylist3 = localPlaylistExpander.expand(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes).build();
          }
        }
      }
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str2);
      }
      else if (localPlaylist3 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist3);
        if (localPlaylist3 != null)
        {
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // Receivers of PLAYLIST_EXPANDED get the expanded playlist from getLoadedPlaylist.
          loadedPlaylist = localPlaylist3;
          localIntent2.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.localBroadcastManager.sendBroadcast(localIntent2);
        }
        // Saving happens only after the expanded broadcast has gone out.
        if (bool)
          savePlaylist(localPlaylist3, str3);
      }
      else if (!cancelled)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, str2);
      }
    }
    else if ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.SAVE".equals(str1))
    {
      // Saves whatever playlist is stored in loadedPlaylist at this moment; if it is null, the
      // result is ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      Playlist localPlaylist4 = loadedPlaylist;
      String str5 = paramIntent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
      savePlaylist(localPlaylist4, str5);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancelling is handled here so that it does not wait behind the queued work
    if ((paramIntent != null) && ("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Nothing here resets this flag, so later intents handled by this instance are treated as
      // cancelled.
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, but onHandleIntent has no branch for it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
