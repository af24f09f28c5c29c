/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * through local broadcasts and saving a status name in private shared preferences that other
 * components read through the static getStatus helpers. LOAD reads a file with
 * Playlist.PlaylistLoader and can reject it when older than a maximum age. EXPAND rebuilds the
 * static current playlist from four string-array resources with Playlist.PlaylistExpander and can
 * then save it. SAVE writes the current playlist to a file, so EXPAND and SAVE both need a
 * playlist put there first by a successful LOAD or by setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, which flags the running loader or expander.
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

public class Audio567798_PlaylistManager extends IntentService {


	/**
	 * Preferences file that setStatus writes and getStatus reads, which lets status cross between
	 * the service and its callers.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager";
	private static final String LOAD = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_LOADED = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	
	/**
	 * Static, so it outlives a single service instance for as long as the process lives; LOAD and
	 * EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status =PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio567798_PlaylistManager() {
		super("Audio567798_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist from this intent is
	 * accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD, null, context, Audio567798_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error,
	 * setting STALE, NOT_FOUND or ERROR_LOADING for the last three; after cancellation or failure
	 * the status stays LOADING. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000
	 * ms before now, age exceeds the limit and STALE is set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist=null;
		loader = new Playlist.PlaylistLoader();
		if (loader==null)
			return null;
		try {
			// Taken before load, so time spent reading does not count toward the playlist's age.
			long now=System.currentTimeMillis();
			loader.load(this,filename);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			long age=now-loader.timestamp;
			if (maxAgeMillis>0) { // if not allowing stale, check age
				// A negative age, from a timestamp later than now, is treated as stale too.
				if (age<0 || age>maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values come only from setStatus,
	 * which writes enum names that valueOf can read back.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs!=null && prefs.contains(KEY_STATUS)) {
			String statusString=prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status=PlaylistStatus.valueOf(statusString);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Matches the start of every action and broadcast constant above, but not the extra keys,
	 * which use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Swaps the loader field for one wrapping the playlist, so CANCEL and onDestroy act on this
	 * save's loader.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		boolean playlistSaved=false;
		setStatus(PlaylistStatus.SAVING);
		loader=new Playlist.PlaylistLoader(playlistToSave);
		if (loader==null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			playlistSaved=true;
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
		// Still false only when save threw, and then ERROR_SAVING goes out as an error broadcast.
		if (!playlistSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so a write already under way is left
		// alone.
		if (status != PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning()||expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlistLoaded=loadPlaylist(filename,maxAgeMillis);
				
				// Checked after loading so that a CANCEL arriving during the load overrides
				// whatever was read and sends CANCELLED_LOADING instead.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlistLoaded!=null) {
					if (playlistLoaded!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist=playlistLoaded;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed without throwing.
					Intent broadcastIntent = new Intent(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistExpanded=null;
				Playlist playlistToExpand=currentPlaylist;
				if (playlistToExpand==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				
				int filesResourceId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				// Saving also needs the extra set to true; a null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding=!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A CANCEL already seen skips the expansion, and playlistExpanded stays null.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
				else if (playlistToExpand!=null) {
					Resources res= getResources();
					if (res!=null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.name);
						if (expander!=null) {
							String[] files= res.getStringArray(filesResourceId);
							String[] titles=res.getStringArray(titlesResourceId);
							String[] descriptions=res.getStringArray(descriptionsResourceId);
							String[] trackTypes=res.getStringArray(trackTypesResourceId);
							// Carries the old playlist's index, repeat, shuffle and position over
							// so the rebuilt playlist resumes where it was.
							expander.currentIndex=playlistToExpand.currentIndex;
							expander.repeat=playlistToExpand.repeat;
							expander.shuffle=playlistToExpand.shuffle;
							expander.position=playlistToExpand.position;
							playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancelled expander wins even when build returned a playlist.
				if (expander!=null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlistExpanded!=null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistExpanded);
					if (playlistExpanded!=null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in LOAD, so receivers read the
						// expanded playlist.
						currentPlaylist=playlistExpanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, moving the status on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlistExpanded,filename);
					}
				}
				else if (!cancelled) {
					// Only an uncancelled run gets here; a cancelled one has already sent
					// CANCELLED_EXPANDING above, so this avoids a second error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave=currentPlaylist;
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
				return;
			}
			if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent handles intents one at a time on the worker thread, so cancelling
			// here reaches work already under way. stopSelf then leads to onDestroy, which cancels
			// again.
			if (CANCEL.equals(action)) {
				cancelled=true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

}
