/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on the IntentService worker thread, one queued intent at a time, chosen by the intent's
 * action. Each stage is recorded with setStatus, which keeps it in a volatile field and also
 * writes it to SharedPreferences, so other components can poll it through the static getStatus
 * helpers without binding to the service. Results are reported as in-process broadcasts, and a
 * successfully loaded or expanded playlist is also stored in a static field that the static
 * accessors and the SAVE action share. CANCEL intents are acted on in onStartCommand on the main
 * thread: they flag the service and cancel the live loader or expander, which onHandleIntent
 * checks after the blocking calls return.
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

          /**
           * Callers start it with LOAD, EXPAND, SAVE or CANCEL intents; createLoadIntent builds
           * the LOAD form.
           */
          public class Audio567788_PlaylistManager extends IntentService {
              /**
               * Static, so it outlives any one service instance for as long as the process lives.
               * Within this class it is written only by setCurrentPlaylist, which the two success
               * broadcasts call, and it is read by EXPAND and SAVE.
               */
              private static Playlist currentPlaylist;
              /**
               * Assigned in onCreate; every broadcast method uses it, so none of them can run
               * before onCreate.
               */
              private android.support.v4.content.LocalBroadcastManager broadcastManager;
              /**
               * Volatile because onStartCommand and onDestroy run on the main thread while
               * onHandleIntent runs on the worker thread. broadcastError and
               * broadcastPlaylistNotLoaded copy this value into their STATUS extra, so setStatus
               * has to be called before them.
               */
              private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
              /**
               * Replaced by each load or save so that onStartCommand and onDestroy can mark the
               * operation currently running as cancelled.
               */
              private volatile Playlist.PlaylistLoader loader;
              private volatile Playlist.PlaylistExpander expander;
              /**
               * Set only by a CANCEL intent and never cleared in this class, so every intent this
               * instance handles afterwards is reported as cancelled; a new instance starts with
               * false.
               */
              private volatile boolean cancelled;

              public Audio567788_PlaylistManager() {
                  // The string passed to super becomes the name of the worker thread.
                  super("Audio567788_PlaylistManager");
              }

              /**
               * The extra keys used throughout this class start with a different prefix that has
               * no Audio567788 segment, so this prefix matches only the action and broadcast
               * names.
               */
              public static String getActionPrefix() {
                  return "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.";
              }

              static Playlist getCurrentPlaylist() {
                  return currentPlaylist;
              }

              static void setCurrentPlaylist(Playlist playlist) {
                  currentPlaylist = playlist;
              }

              /**
               * Convenience function for <code>getStatus().equals(PlaylistStatus.EXPANDING)</code>.
               * @return <code>true</code> if the playlist manager is expanding a playlist, false otherwise
               */
              static boolean isExpanding(ContextWrapper context) {
                  // Reads the persisted status, so it answers even when no service instance
                  // exists.
                  return getStatus(context).equals(PlaylistStatus.EXPANDING);
              }

              static boolean isLoadingOrExpanding(ContextWrapper context) {
                  PlaylistStatus status = getStatus(context);
                  return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
              }

              static boolean isSavingOrExpanding(ContextWrapper context) {
                  PlaylistStatus status = getStatus(context);
                  return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
              }

              /**
               * Must open the same preferences file and key that setStatus writes, or it always
               * returns UNKNOWN.
               */
              static PlaylistStatus getStatus(ContextWrapper context) {
                  SharedPreferences prefs = context.getSharedPreferences(
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager",
                          Context.MODE_PRIVATE);
                  if (prefs != null &&
                          prefs.contains("STATUS")) {
                      // Enum valueOf throws IllegalArgumentException if the stored string does not
                      // name a current PlaylistStatus constant.
                      return PlaylistStatus.valueOf(
                              prefs.getString(
                                      "STATUS",
                                      PlaylistStatus.UNKNOWN.name()));
                  }
                  return PlaylistStatus.UNKNOWN;
              }

              /**
               * Convenience method to create an intent for the LOAD action.
               * @param context
               * @return LOAD intent
               */
              static Intent createLoadIntent(Context context,
                                             String playlistFileName) {
                  // Explicit intent aimed at this service class, with no data URI.
                  Intent intent = new Intent(
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.action.LOAD", null,
                          context,
                          Audio567788_PlaylistManager.class);
                  intent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
                          playlistFileName);
                  // Passing 0 explicitly matters: without this extra, onHandleIntent falls back to
                  // a one-day limit and may report STALE.
                  intent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS",
                          (long) 0);  // 0 indicates ignore age
                  return intent;
              }

              @Override
              public void onCreate() {
                  super.onCreate();
                 
                   broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
              }

              @Override
              public void onDestroy() {
                  // A load is cancelled by writing the loader state directly. The SAVING check
                  // stops onDestroy from interrupting a save, and savePlaylist sets SAVING before
                  // it creates its loader.
                  if(!status.equals(PlaylistStatus.SAVING) &&
                          loader != null &&
                          (loader.isLoading() ||
                                  loader.isSaving())) {
                      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                  }
                  // The expander is cancelled only if it reports that it is still running; an
                  // expansion that has finished is left alone.
                  if(expander != null) {
                      if(expander.isRunning() ||
                              expander.isRunning()) {
                          expander.cancel();
                      }
                  }
                  super.onDestroy();
              }

              @Override
              protected void onHandleIntent(final Intent intent) {
                  if(intent != null) {
                      // A null intent, which an IntentService can receive after the process
                      // restarts, falls through and does nothing.
                      final String action = intent.getAction();
                      if ("com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.action.LOAD".equals(action)) {
                          // Set before any work so that pollers see LOADING for the whole
                          // operation.
                          setStatus(PlaylistStatus.LOADING);
                          final String playlistFileName = intent.getStringExtra(
                                  "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
                          // The default 86400000 ms is 24 × 60 × 60 × 1000, one day; it applies
                          // only when the caller omits the extra.
                          final long maxAgeMilliSecs = intent.getLongExtra(
                                  "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                  86400000L);
                          
                          // No FILENAME extra is added to the error broadcast in this case,
                          // because broadcastError skips null names and the empty string is passed
                          // through as is.
                          if(playlistFileName == null ||
                                  "".equals(playlistFileName)) {
                              setStatus(PlaylistStatus.ERROR_LOADING);
                              broadcastError(playlistFileName,
                                             null);
                              return;
                          }
                          
                          // Blocks the worker thread until loading finishes; it may set STALE,
                          // NOT_FOUND, ERROR_LOADING or FRESH along the way.
                          Playlist playlist = loadPlaylist(playlistFileName,
                                                           maxAgeMilliSecs);
                          // Checked after the load because a CANCEL can arrive while it runs. Any
                          // one of the three flags wins, even over a playlist that did load, and
                          // the status is overwritten to CANCELLED_LOADING.
                          if(cancelled ||
                                  (loader != null &&
                                  loader.isCancelled()) ||
                                  (expander != null &&
                                  expander.isCancelled())) {
                              setStatus(PlaylistStatus.CANCELLED_LOADING);
                              broadcastError(playlistFileName,
                                             null);
                              return;
                          }
                          
                          // A null playlist here means the file was stale or missing, reading
                          // raised an IOException, or the loader reported failure. In the failure
                          // case the status is still LOADING when broadcastPlaylistNotLoaded
                          // copies it.
                          if(playlist != null) {
                              // send a broadcast saying that the playlist has been loaded
                              broadcastPlaylistLoaded(playlist,
                                                      playlistFileName);
                          } else {
                              // send a broadcast saying that the playlist failed to be loaded
                              broadcastPlaylistNotLoaded(playlistFileName);
                          }
                      } else if ("com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.action.EXPAND".equals(action)) {
                          // Expansion needs a playlist that is already current, normally one set
                          // by an earlier LOAD broadcast.
                          setStatus(PlaylistStatus.EXPANDING);
                          // This local variable shadows the static field of the same name.
                          Playlist currentPlaylist = getCurrentPlaylist();
                          if(currentPlaylist == null) {
                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                              broadcastError(null,
                                             null);
                              return;
                          }
                          Playlist playlist = null;
                          // The id is captured up front so that every later error broadcast can
                          // name the playlist.
                          String playlistId = currentPlaylist.id;
                          // Each resource id defaults to 0 when its extra is missing; all four are
                          // later passed to getStringArray.
                          int filesResId = intent.getIntExtra(
                                  "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID",
                                  0);
                          int titlesResId = intent.getIntExtra(
                                  "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID",
                                  0);
                          int descriptionsResId = intent.getIntExtra(
                                  "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                  0);
                          int trackTypesResId = intent.getIntExtra(
                                  "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                  0);
                          String fileName = intent.getStringExtra(
                                  "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
                          // Saving follows expansion only when the boolean extra is true and the
                          // file name is not the empty string. A null name still passes this test
                          // and is then rejected by savePlaylist with ERROR_SAVING.
                          boolean saveAfterExpanding = ! "".equals(fileName) &&
                                                       intent.getBooleanExtra(
                                                               "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                               false);
                          
                          // When a CANCEL came earlier, no expander is built and playlist stays
                          // null. The else-if near the end then skips a second error broadcast
                          // because cancelled is true.
                          if(cancelled) {
                              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                              broadcastError(null,
                                             currentPlaylist.id);
                          } else {
                              final Resources res = getResources();
                              // without resources the playlist stays unexpanded and is reported below
                              if(res != null) {
                                  // The expander is kept in the field so that onStartCommand can
                                  // cancel it while expand runs.
                                  expander = new Playlist.PlaylistExpander(
                                          currentPlaylist.id,
                                          currentPlaylist.name);
                                  if(expander != null) {
                                      final String[] files = res.getStringArray(filesResId);
                                      final String[] titles = res.getStringArray(titlesResId);
                                      final String[] descriptions = res.getStringArray(descriptionsResId);
                                      final String[] trackTypes = res.getStringArray(trackTypesResId);
                                      // Copies the current playlist's metadata so that the rebuilt
                                      // playlist keeps its description, genre, author and year;
                                      // only the track data comes from the resource arrays.
                                      expander.description = currentPlaylist.description;
                                      expander.genre = currentPlaylist.genre;
                                      expander.author = currentPlaylist.author;
                                      expander.year = currentPlaylist.year;
                                      // The four arrays are passed in a fixed order, files,
                                      // titles, descriptions, track types, and build() produces
                                      // the new Playlist.
                                      playlist = expander.expand(
                                                      files,
                                                      titles,
                                                      descriptions,
                                                      trackTypes).build();
                                  }
                              }
                          }

                          // Catches a cancel that arrived during expand. Like the LOAD check, it
                          // discards a result that was already built.
                          if(expander != null &&
                                  expander.isCancelled()) {
                              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                              broadcastError(null,
                                             playlistId);
                              return;
                          }

                          // Order on success: EXPANDED status, then AudioService is told, then the
                          // broadcast, which also makes the new playlist current, then the
                          // optional save, which moves the status on to SAVING and then SAVED or
                          // ERROR_SAVING.
                          if(playlist != null) {
                              // send a broadcast saying that the playlist has been expanded
                              setStatus(PlaylistStatus.EXPANDED);
                              AudioService.onPlaylistExpanded(playlist);
                              broadcastPlaylistExpanded(playlist);
                              if(saveAfterExpanding) {
                                  savePlaylist(playlist,
                                               fileName);
                              }
                          } else if (!cancelled) {
                              // Send a broadcast saying that the playlist failed to be expanded
                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                              broadcastError(null,
                                             playlistId);
                          }
                      } else if ("com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.action.SAVE".equals(action)) {
                          // Saves whatever playlist is current. savePlaylist reports ERROR_SAVING
                          // if there is none or if the file name is missing.
                          setStatus(PlaylistStatus.SAVING);
                          savePlaylist(getCurrentPlaylist(),
                                  intent.getStringExtra(
                                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME"));
                      } else if ("com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.action.CANCEL".equals(action)) {
                          // nothing needs to be done here; everything gets handled in onStartCommand
                      }
                  }
              }

              /**
               * Runs on the main thread for every startService call, before super queues the
               * intent. That is why a CANCEL here can reach work already under way in
               * onHandleIntent instead of waiting behind it.
               */
              @Override
              public int onStartCommand(Intent intent,
                                        int flags,
                                        int startId) {
                  // intercept cancel intents before they get queued up
                  if(intent != null &&
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                      cancelled = true;
                      if(loader != null) {
                          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                      }
                      if(expander != null) {
                          expander.cancel();
                      }
                      // Asks the service to stop, which leads to onDestroy and its own
                      // cancellation pass. The CANCEL intent is still queued by super below, and
                      // onHandleIntent ignores it.
                      stopSelf();
                  }
                  return super.onStartCommand(intent,
                                              flags,
                                              startId);
              }
              
              /**
               * 
               * @param fileName - the name of the playlist file
               * @param maxAgeMilliSecs - the maximum age of the playlist to accept where 0
               *  indicates ignore age
               * @return the loaded playlist or <code>null</code> if not loaded
               */
              private Playlist loadPlaylist(String fileName,
                                            long maxAgeMilliSecs) {
                  Playlist playlist = null;

                  this.loader = new Playlist.PlaylistLoader();
                  if (this.loader != null) {
                          try {
                              // The clock is read before loading, so time spent loading does not
                              // count toward the playlist's age.
                              long currentTimeMillis = System.currentTimeMillis();
                              this.loader.load(this,
                                           fileName);
                              
                              if(this.loader.isCancelled() ||
                                       this.loader.hasFailed()) {
                                  // nothing was loaded
                              } else {
                                  // For example, with a timestamp of 1000 and a current time of
                                  // 5000 the age is 4000; with a limit of 3000 the playlist is
                                  // stale. A negative age, meaning a timestamp in the future, is
                                  // also stale, and a limit of 0 skips the check.
                                  long playlistAge = currentTimeMillis - this.loader.timestamp;
                                  if(maxAgeMilliSecs > 0 && 
                                          (playlistAge < 0 ||
                                           playlistAge > maxAgeMilliSecs)) {
                                      // set status to stale
                                      setStatus(PlaylistStatus.STALE);
                                      // Returns before read(), so nothing reaches AudioService.
                                      // STALE stays the status and is what
                                      // broadcastPlaylistNotLoaded reports.
                                      return null;
                                  }

                                  // The playlist is read from the loader only after it passes the
                                  // age check, and AudioService gets it before the caller's
                                  // broadcast makes it current.
                                  playlist = this.loader.read(this);

                                  setStatus(PlaylistStatus.FRESH);
                                  
                                  // hand the loaded playlist to AudioService
                                  AudioService.onPlaylistLoaded(playlist);
                              }
                          } catch (FileNotFoundException e) {
                              // set status to not found
                              setStatus(PlaylistStatus.NOT_FOUND);
                          } catch (IOException e) {
                              e.printStackTrace();
                              // set status to error loading
                              setStatus(PlaylistStatus.ERROR_LOADING);
                          }
                  }
                  
                  return playlist;
              }
              
              private void savePlaylist(Playlist playlist,
                                        String fileName) {
                  // A missing playlist or file name fails fast; the error broadcast carries
                  // whichever name was given, if any.
                  if(playlist == null ||
                          fileName == null ||
                          "".equals(fileName)) {
                      setStatus(PlaylistStatus.ERROR_SAVING);  
                      broadcastError(fileName,
                                     null);
                      return;
                  }
                  
                  // Set again here because EXPAND calls this method right after setting EXPANDED.
                  setStatus(PlaylistStatus.SAVING);
                  
                 // Replaces any load loader. While the status is SAVING, onDestroy leaves this
                 // loader alone.
                 this.loader = new Playlist.PlaylistLoader(playlist);
                  if (this.loader != null) {
                          try {
                              // SAVED and the PLAYLIST_SAVED broadcast follow only if save returns
                              // without throwing.
                              this.loader.save(this,
                                           fileName);
                              
                              // set status to saved
                              setStatus(PlaylistStatus.SAVED);
                              
                              // Notify listeners that the playlist has been saved
                              Intent notifySaveIntent = new Intent();
                              notifySaveIntent.setAction(
                                      "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.broadcast.PLAYLIST_SAVED");
                              notifySaveIntent.addCategory(
                                      Intent.CATEGORY_DEFAULT);
                              notifySaveIntent.putExtra(
                                      "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
                                      fileName);
                              broadcastManager.sendBroadcast(
                                      notifySaveIntent);
                          } catch (IOException ex) {
                              // On failure the status becomes ERROR_SAVING and an error broadcast
                              // carries the file name.
                              ex.printStackTrace();
                              // set status to error saving
                              setStatus(PlaylistStatus.ERROR_SAVING);
                              broadcastError(fileName,
                                             null);
                          }
                 }
              }
              
              /**
               * Makes the given playlist the current one and broadcasts that it has been loaded.
               */
              private void broadcastPlaylistLoaded(Playlist playlist,
                                                   String fileName) {
                  Intent notifySuccessIntent = new Intent();
                  notifySuccessIntent.setAction(
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  notifySuccessIntent.addCategory(
                          Intent.CATEGORY_DEFAULT);
                  
                  // Made current before the broadcast is sent, so receivers that call
                  // getCurrentPlaylist already see the new playlist.
                  Audio567788_PlaylistManager.setCurrentPlaylist(
                          playlist);
                  
                  notifySuccessIntent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
                          fileName);
                  notifySuccessIntent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID",
                          playlist.id);
                  broadcastManager.sendBroadcast(
                          notifySuccessIntent);
              }
              
              /**
               * Persists the new status of this Playlist Manager so that
               * it can be looked up later.
               * @param status
               */
              private void setStatus(PlaylistStatus status) {
                  // The field serves broadcasts from this instance, and the stored copy serves the
                  // static getStatus readers.
                  this.status = status;
                  SharedPreferences prefs = getSharedPreferences(
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager",
                          Context.MODE_PRIVATE);
                  if(prefs != null) {
                      SharedPreferences.Editor edit = prefs.edit();
                      if(edit != null) {
                          edit.putString(
                                  "STATUS",
                                  status.name());
                          // commit() writes synchronously and its boolean result is ignored, so a
                          // write that fails leaves the stored status one step behind the field.
                          edit.commit();
                      }
                  }
              }
              
              /**
               * Carries the current status name, so receivers can tell STALE, NOT_FOUND,
               * ERROR_LOADING and LOADING apart.
               */
              private void broadcastPlaylistNotLoaded(String fileName) {
                  // Say that the playlist failed to be loaded
                  Intent notifyFailureIntent = new Intent();
                  notifyFailureIntent.setAction(
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notifyFailureIntent.addCategory(
                          Intent.CATEGORY_DEFAULT);
                  notifyFailureIntent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS",
                          status.name());
                  notifyFailureIntent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
                          fileName);
                  broadcastManager.sendBroadcast(
                          notifyFailureIntent);
              }

              private void broadcastPlaylistExpanded(Playlist playlist) {
                  Intent notifySuccessIntent = new Intent();
                  notifySuccessIntent.setAction(
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  notifySuccessIntent.addCategory(
                          Intent.CATEGORY_DEFAULT);
                  
                  // As with loading, the expanded playlist becomes current before the broadcast
                  // goes out.
                  Audio567788_PlaylistManager.setCurrentPlaylist(
                          playlist);
                  
                  notifySuccessIntent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID",
                          playlist.id);
                  broadcastManager.sendBroadcast(
                          notifySuccessIntent);
              }

              /**
               * STATUS is always present; FILENAME and PLAYLIST_ID are added only when non-null,
               * so receivers must allow for either one being absent.
               */
              private void broadcastError(String fileName,
                                          String playlistId) {
                  Intent errorIntent = new Intent();
                  errorIntent.setAction(
                          "com.lorrerel.rashed_almajid2.Audio567788.PlaylistManager.broadcast.ERROR");
                  errorIntent.addCategory(
                          Intent.CATEGORY_DEFAULT);
                  errorIntent.putExtra(
                          "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS",
                          status.name());
                  if(fileName != null) {
                      errorIntent.putExtra(
                              "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
                              fileName);
                  }
                  if(playlistId != null) {
                      errorIntent.putExtra(
                              "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID",
                              playlistId);
                  }
                  broadcastManager.sendBroadcast(
                          errorIntent);
              }
          }
