/*
 * Runs playlist loading, expansion and saving as queued background work on a single worker thread,
 * and reports each outcome to the app through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read progress from outside the running instance. A loaded or expanded Playlist is kept in a
 * static field that later expand and save requests read. Cancellation arrives on the main thread
 * and is passed to the worker through volatile flags on the loader and expander.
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

public class Audio567805_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String ACTION_LOAD
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
	 * see them.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME 
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS
		= "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";
	

	private static final String PREFS_NAME 
		= "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Mirrors the value last written to preferences; broadcastError and the NOT_LOADED broadcast
	 * read it, so setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives a single service instance; expand and save requests use whatever
	 * playlist was stored last.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, it stays set for this service instance, so later intents handled by the same
	 * instance also take the cancelled branches.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The action and broadcast names above all start with this string.
	 */
	public static String getPrefix() {
		return "com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.";
	}

	// Returns an Intent that can be used to start or restart the Service to load a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio567805_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	} 
	
	// Returns the current PlaylistStatus.
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));				
			}
		}
		return status;
	}
	
	// Returns true if the Service is expanding.
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	// Returns true if the Service is in the process of loading or expanding a Playlist.
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns true if the Service is in the process of saving or expanding a Playlist.
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Returns the Playlist loaded by Audio567805_PlaylistManager.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio567805_PlaylistManager() {
		super("Audio567805_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents to its worker one at a time, so a cancel queued behind a
		// long load would wait; checking it here on the main thread lets it reach the running work
		// at once.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on, and onHandleIntent ignores it when it reaches the
		// queue.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist up to 24 hours old (86,400,000 ms) is
				// accepted.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist loaded just before a cancel is
					// dropped and reported as CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						// Here loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, or
						// left LOADING if the loader stopped without an exception, and that status
						// travels in the broadcast.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);						
					} else {
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				final Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if(currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string.
					final boolean saveAfterExpanding = !"".equals(saveFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if(currentPlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// The expander takes the current playlist's identity and link fields,
							// then builds a new Playlist from the four resource arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if(expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.m3uLink = currentPlaylist.m3uLink;
								expander.artistDirectoryUrl = currentPlaylist.artistDirectoryUrl;
								expander.artistName = currentPlaylist.artistName;
								expander.albumName = currentPlaylist.albumName;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// An expander cancelled during expand wins over a built result, so a cancelled
					// expansion is never stored or broadcast.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// and before it replaces the static current playlist.
						AudioService.onPlaylistExpanded(expanded);
						if(expanded != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);						
							setCurrentPlaylist(expanded);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) {
							savePlaylist(expanded, saveFileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);							
				// Saves whatever playlist is current; with none stored, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);				
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	// Returns the newly loaded Playlist or, upon any error,
	// returns null having already called setStatus() to communicate status
	// and error message to caller.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long endTime = loader.timestamp;
					// Age is the start of this load minus the loader's timestamp; for example, a
					// timestamp two hours before the start gives 7,200,000 ms, which is within the
					// default 24-hour limit.
					final long duration = startTime - endTime;
					final long age = duration;
					// A maxAge of zero or less accepts any age; otherwise the age must lie between
					// 0 and maxAge, so a timestamp later than the start counts as stale.
					if(maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.read(this);						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {	e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);}
		}		
		return playlist;
	}

	// Saves the passed Playlist to the passed file.
	// In the case of any error, sets the status and associated preference to indicate the error
	// and broadcasts the error.
	// In the case of success, however, after setting the status, it fires off a LocalBroadcast
	// via LocalBroadcastManager.
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field with one wrapping the playlist, so a cancel during a
				// save reaches this loader.
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Returning here skips the shared failure tail below, which every other
						// path reaches, including invalid arguments and IOException.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows lets a receiver call getStatus.
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled when the service is destroyed, but not while the status is
		// SAVING, so a save in progress is left to finish.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if(expander != null && (expander.isRunning() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sends the current status with the filename and playlist id, each added only when non-null;
	 * callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}				
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
