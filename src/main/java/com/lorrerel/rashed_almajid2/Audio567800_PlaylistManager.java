/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, or saves it, one request at a time on its worker thread. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can query
 * progress through the static helpers. Results go out as local broadcasts. The latest loaded or
 * expanded playlist sits in a static field that expansion and saving read back. Cancel requests
 * are handled in onStartCommand on the main thread, which flags the running loader or expander,
 * and onHandleIntent checks those flags after the work returns.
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

public class Audio567800_PlaylistManager extends IntentService {
	
	// Shared preferences in which the status is stored
	private final static String PREFS_NAME = "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";

	// Default maximum age of a loaded playlist file (one day)
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// playlist management actions
	public final static String ACTION_LOAD   = "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.action.LOAD";
	public final static String ACTION_CANCEL = "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.action.CANCEL";
	public final static String ACTION_SAVE   = "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.action.SAVE";
	public final static String ACTION_EXPAND = "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.action.EXPAND";

	// broadcast actions
	public final static String BROADCAST_PLAYLIST_LOADED		= "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED		= "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED	= "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED			= "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR					= "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.ERROR";

	// extra keys
	public final static String EXTRA_FILENAME               = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID           = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID          = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID    = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID     = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID            = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING   = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS      = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";  // defaults to DEFAULT_MAX_AGE_MILLISECS
	public final static String EXTRA_STATUS					= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";

	/**
	 * Matches the prefix of the action and broadcast constants, but not the extra keys, whose
	 * prefix has no Audio567800 segment.
	 */
	public static String getPrefix () {
		return "com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.";
	}

	/**
	 * Sends 0 as the maximum age, and loadPlaylist only checks age when the value is positive, so
	 * a file loaded through this intent is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent (Context ctx, String downloadedPlaylistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio567800_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, downloadedPlaylistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}	// createLoadIntent
	

	/** Constructor required for Android's internals */
	public Audio567800_PlaylistManager () {
		super("Audio567800_PlaylistManager");
	}	// Audio567800_PlaylistManager
	
	/* Set in onStartCommand */
	private volatile boolean cancelled;
	
	/* The broadcast manager */
	private LocalBroadcastManager broadcastManager;


	/*
	 * The playlist manager's status which indicate whether a playlist is being loaded/expanded/saved etc.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * Reads the persisted status rather than the instance field, so it works without a reference
	 * to the running service; with no stored entry the result is UNKNOWN, otherwise the stored
	 * enum name is mapped back through valueOf.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}	// if
		
		return status;
	}	// readStatus

	/**
	 * Holds the most recent loader, created by both loading and saving, so onStartCommand and
	 * onDestroy can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * Static, so it outlives a single service instance within the process; set after a successful
	 * load or expansion and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	static private Playlist currentPlaylist;
	

	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Loads the given playlist file; returns null if it could not be used */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		PlaylistStatus errorStatus;
		try {
			// The time is taken before loading, so age is measured from when the request started,
			// not from when reading ended.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// If the loader ends cancelled or failed without throwing, null is returned and the
			// status set by the caller (LOADING) is left unchanged.
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				// Example with maxAgeMillis 86400000: a timestamp 90000000 ms before now gives age
				// 90000000, which exceeds the limit and yields STALE; a timestamp 5000 ms in the
				// future gives age -5000, also STALE.
				long age = now - playlistFile.timestamp;
				// A positive maximum age rejects files that are too old or dated in the future
				if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}	// if
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}	// if
			return playlist;
		}
		catch (FileNotFoundException fnfe) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}	// try
		
		setStatus(errorStatus);
		return null;
	}	// loadPlaylist

	private void savePlaylist (Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}	// try
		}	// if
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	// savePlaylist

	/**
	 * Updates the in-memory status and persists it with commit, which writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}	// if
		}	// if
	}	// setStatus
	
	private void broadcastPlaylistSaved (String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastError (String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status name, which tells receivers which
		// operation failed or was cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}	// if
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}	// if
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/** Whether the playlist manager is currently loading or expanding */
	static boolean isLoadingOrExpanding (ContextWrapper ctx) {
		// True for either of the two in-progress states; any other state, including UNKNOWN, gives
		// false.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate () {
		super.onCreate();
		
		// Runs before any onHandleIntent call, so every broadcast helper can rely on
		// broadcastManager being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	// onCreate
	
	@Override
	public void onDestroy () {
		// Stop current loading or saving operations if still active
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) &&
					(playlistFile.isLoading() || playlistFile.isSaving())) {
				// Change the loading state so that the loading will abort
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}	// if
		}	// if
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}	// if
		
		super.onDestroy();
	}	// onDestroy
	
	
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day; 0 or a negative value turns the age check
				// off.
				long millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist pl = loadPlaylist(filename, millis);
					
					// A cancel from any source (the flag, the loader state or the expander) wins
					// over the load result and is reported as CANCELLED_LOADING.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) &&
							((expander == null) || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								// Notify the valid playlist
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The playlist is stored as current before the broadcast is sent,
								// so receivers that call getCurrentPlaylist see it.
								setCurrentPlaylist(pl);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								broadcastManager.sendBroadcast(broadcast);
							}	// if
						}	// if
						else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// if the loader failed without an exception.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}	// if
					}	// if
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}	// if
				}	// if
			}	// if
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding;
					// Only an empty filename turns saving off; a null filename keeps the extra's
					// value, and savePlaylist then reports ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					}
					else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}	// if
					
					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started skips the resource work
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					}	// if
					else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the id and name, and the remaining metadata is
							// copied from the current playlist so the expanded copy keeps it.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescriptions = res.getStringArray(descrResId);
								String[] resTypes = res.getStringArray(trackTypesResId);
								expander.author = pl.author;
								expander.category = pl.category;
								expander.description = pl.description;
								expander.notes = pl.notes;
								expandedPlaylist = expander.expand(resFiles, resTitles, resDescriptions, resTypes).build();
							}	// if
						}	// if
					}	// if
					
					// Cancellation is checked before the result, so an expander cancelled mid-run
					// is reported as cancelled even if it produced a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}	// if
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							// Notify the valid playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}	// if
						
						// Saving reuses the filename from the expand intent and runs on this
						// worker thread before the next queued intent.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}	// if
					}	// if
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	// if
				}	// if
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	// if
			}	// if
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here covers the time spent
				// fetching the playlist and filename.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}	// if
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}	// if
		}	// if
	}	// onHandleIntent

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}	// if
				
				if (expander != null) {
					expander.cancel();
				}	// if
				
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still active.
				stopSelf();
			}	// if
		}	// if
		
		// The superclass call still queues every intent, including cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}	// onStartCommand

}	// class Audio567800_PlaylistManager
