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
 * The PlaylistManager implements an {@link IntentService} that loads a saved
 * playlist from a file, expands the playlist loaded earlier, or saves it. If a
 * playlist is loaded, expanded, or saved, an Intent is broadcast with an ACTION
 * indicating that the operation was completed. If the operation fails an Intent
 * is broadcast indicating that it did.
 * 
 * @see android.app.IntentService
 */
public class Audio567791_PlaylistManager extends IntentService {

	/**
	 * IntentService handles queued intents one at a time on a single worker thread; the name given
	 * to super names that thread.
	 */
	public Audio567791_PlaylistManager() {
		super("Audio567791_PlaylistManager");
	}

	private static final String actionPrefix =
			"com.lorrerel.rashed_almajid2.Audio567791.PlaylistManager.";
	// Intent extras use a prefix without the Audio567791 part
	private static final String extraPrefix =
			"com.lorrerel.rashed_almajid2.PlaylistManager.";

	/**
	 * @return the prefix of the actions handled and broadcast by this service
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Get an Intent with the ACTION action to load a playlist.
	 * 
	 * @param context
	 *            Context for the Intent
	 * @param fileName
	 *            The fileName of the playlist file to load
	 * 
	 * @return an Intent initialized to load fileName
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The extras set here override the defaults read in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio567791_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		// Set explicitly because onHandleIntent falls back to 86400000 ms (one day) when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); // Any age
		return intent;
	}

	/**
	 * Load a playlist return the Playlist object. If an error is encountered
	 * load() will return null
	 * 
	 * @param fileName
	 *            file name of the playlist file
	 * @param maxAgeMillisecs
	 *            maximum age of the playlist, or 0 for any age
	 * @return the loaded Playlist object or null on error, cancellation or if
	 *         the playlist is too old
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark the read
		// cancelled while it runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the read, so time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);

				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Cancelled or failed: no playlist
				} else {
					// If maxAge > 0 then expire the playlist if it is older
					// than that age.
					long playlistAgeMillisecs = now - playlistStore.timestamp;
					// The age limit applies only when maxAgeMillisecs > 0. With a limit of
					// 86400000 ms, a file saved 90000000 ms ago is STALE. A negative age, where
					// the saved time is later than now, is also STALE.
					if (0 < maxAgeMillisecs
							&& (0 > playlistAgeMillisecs || playlistAgeMillisecs > maxAgeMillisecs)) {
						// Returns null with status STALE, so the caller broadcasts
						// ACTION_PLAYLIST_NOT_LOADED carrying STALE.
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Must stay above the IOException catch: FileNotFoundException is a subclass, and
				// NOT_FOUND would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	/**
	 * Get the status of the playlist loader/expander from Preferences
	 * 
	 * @return The current status of the PlaylistManager
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				Audio567791_PlaylistManager.prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(prefsStatusKey)) {
			status = PlaylistStatus.valueOf(prefs.getString(prefsStatusKey,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param contextWrapper
	 * @return true if the PlaylistManager is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	/**
	 * @param contextWrapper
	 * @return true if the PlaylistManager is currently loading or expanding a
	 *         playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * @param contextWrapper
	 * @return true if the PlaylistManager is currently saving or expanding a
	 *         playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers. Only a
	 * successful load or expand replaces it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * The action a client will use in an Intent to load a playlist
	 * 
	 * @see #EXTRA_FILE_NAME
	 */
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

	/**
	 * The action a client will use in an Intent to expand a playlist
	 * 
	 * @see #EXTRA_FILES_RES_ID
	 * @see #EXTRA_TITLES_RES_ID
	 * @see #EXTRA_DESCRIPTIONS_RES_ID
	 * @see #EXTRA_TRACK_TYPES_RES_ID
	 * @see #EXTRA_SAVE_AFTER_EXPANDING
	 * @see #EXTRA_FILE_NAME
	 */
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	/**
	 * The action a client will use in an Intent to save the current playlist
	 * 
	 * @see #EXTRA_FILE_NAME
	 */
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	/**
	 * The action a client will use in an Intent to cancel any operation in
	 * progress
	 */
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	/**
	 * The action broadcast when playlist data is successfully loaded
	 * 
	 * @see #EXTRA_PLAYLIST_ID
	 * @see #EXTRA_FILE_NAME
	 */
	private static final String ACTION_PLAYLIST_LOADED = actionPrefix
			+ "broadcast.PLAYLIST_LOADED";
	/**
	 * The action broadcast if playlist data is not successfully loaded
	 * 
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILE_NAME
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix
			+ "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The action broadcast when playlist data is successfully expanded
	 * 
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = actionPrefix
			+ "broadcast.PLAYLIST_EXPANDED";
	/**
	 * The action broadcast when playlist data is successfully saved
	 * 
	 * @see #EXTRA_FILE_NAME
	 */
	private static final String ACTION_PLAYLIST_SAVED = actionPrefix
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * The action broadcast when loading, expanding or saving fails or is
	 * cancelled. It carries EXTRA_STATUS and, where available, EXTRA_FILE_NAME
	 * and EXTRA_PLAYLIST_ID.
	 * 
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILE_NAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String
			ACTION_ERROR_LOADING_EXPANDING_SAVING_CANCELLING = actionPrefix
					+ "broadcast.ERROR";
	/**
	 * Intent Extra for the current Playlist id
	 */
	private static final String EXTRA_PLAYLIST_ID = extraPrefix
			+ "extra.PLAYLIST_ID";
	/**
	 * Intent Extra for the current Playlist fileName
	 */
	private static final String EXTRA_FILE_NAME = extraPrefix + "extra.FILENAME";
	/**
	 * Intent Extra for the current PlaylistStatus
	 */
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	/**
	 * Intent Extra for the expected max age of the playlist
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * Extra to be used with ACTION_EXPAND. A resource ID for a
	 * R.array./string-array field that contains Uris as String data
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_FILES_RES_ID = extraPrefix
			+ "extra.FILES_RES_ID";
	/**
	 * Extra to be used with ACTION_EXPAND. A resource ID for a
	 * R.array./string-array field that contains Titles for corresponding
	 * EXTRA_FILES_RES_ID entries
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TITLES_RES_ID = extraPrefix
			+ "extra.TITLES_RES_ID";
	/**
	 * Extra to be used with ACTION_EXPAND. A resource ID for a
	 * R.array./string-array field that contains Descriptions for corresponding
	 * EXTRA_FILES_RES_ID entries
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Extra to be used with ACTION_EXPAND. A resource ID for a
	 * R.array./string-array field that contains track types for corresponding
	 * EXTRA_FILES_RES_ID entries.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private final static String EXTRA_TRACK_TYPES_RES_ID =
			extraPrefix + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra to be used with ACTION_EXPAND. True if the playlist should be saved
	 * after expanding
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			extraPrefix + "extra.SAVE_AFTER_EXPANDING";

	private static final String prefsName =
			"com.lorrerel.rashed_almajid2.Audio567791.PlaylistManager";
	private static final String prefsStatusKey = "STATUS";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static Playlist currentPlaylist;

	private void savePlaylist(Playlist playlist, String fileName) {

		// setStatus must come before broadcastError, which sends the current status field.
		if (null == playlist || null == fileName || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so a cancel can reach it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				// SAVED is stored before the broadcast, so receivers that call getStatus see the
				// new value.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILE_NAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates the field and the preferences. commit() writes synchronously, so a getStatus call
	 * right after this returns the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				Audio567791_PlaylistManager.prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefsStatusKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends whatever status was last set, so callers set the status first. File name and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistRef) {
		Intent broadcast = new Intent();
		broadcast
				.setAction(ACTION_ERROR_LOADING_EXPANDING_SAVING_CANCELLING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != fileName) {
			broadcast.putExtra(EXTRA_FILE_NAME, fileName);
		}
		if (null != playlistRef) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistRef);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a read or a write outside SAVING status is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != playlistStore && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (null != playlistExpander && (playlistExpander.isRunning()
				|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String actionValue = intent.getAction();
			if (ACTION_LOAD.equals(actionValue)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// One day applies only when the extra is absent; createLoadIntent always sends 0.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L); // one day
				if (null == fileName || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING and never PLAYLIST_LOADED.
					if (cancelled || (null != playlistStore &&
							playlistStore.isCancelled()) || (null != playlistExpander &&
							playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the loaded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILE_NAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcastNotLoaded = new Intent();
						broadcastNotLoaded
								.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastNotLoaded
								.putExtra(EXTRA_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_FILE_NAME, fileName);
						broadcastManager.sendBroadcast(broadcastNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(actionValue)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding always works on the current playlist. With none, the result is
				// ERROR_EXPANDING with no playlist id.
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistRef = null;
				if (null != playlist) {
					playlistRef = playlist.id;
					// All four array ids are required. A missing extra gives 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					final int trackFilesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName =
							intent.getStringExtra(EXTRA_FILE_NAME);
					// An empty file name turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean savePlaylist = "".equals(fileName) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander
									(playlist.id, playlist.name);
							if (null != playlistExpander) {
								String[] trackFiles =
										resources.getStringArray
												(trackFilesResId);
								String[] trackTitles =
										resources.getStringArray
												(titlesResId);
								String[] trackDescriptions =
										resources.getStringArray
												(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray
												(trackTypesResId);
								// The expander is built from id and title only, so the remaining
								// header fields are copied across here.
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.info = playlist.info;
								playlistExpander.creator = playlist.creator;
								playlistExpander.image = playlist.image;
								expanded =
										playlistExpander.expand(trackFiles,
												trackTitles,
												trackDescriptions,
												trackTypes).build();
							}
						}
					}
					// Cancellation wins over a result, so a cancelled expansion never broadcasts
					// PLAYLIST_EXPANDED.
					if ((playlistExpander != null && playlistExpander
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistRef);
					} else if (null != expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers calling getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
						// Saving runs after the EXPANDED broadcast and moves status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (savePlaylist)
							savePlaylist(expanded, fileName);
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistRef);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistRef);
				}
			} else if (ACTION_SAVE.equals(actionValue)) {
				// savePlaylist may replace this with ERROR_SAVING if there is no current playlist
				// or no file name.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(actionValue)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. A cancel therefore takes effect
		// while onHandleIntent is still busy, instead of waiting behind it.
		if (intent != null) {
			final String actionValue = intent.getAction();
			if (ACTION_CANCEL.equals(actionValue)) {
				cancelled = true;
				// Stop any work in progress
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy then cancels any loader or expander that is still busy or pending.
				stopSelf();
			}
		}
		// Must still be called, since it queues every intent for onHandleIntent; without it no
		// action other than cancel would run.
		return super.onStartCommand(intent, flags, startId);
	}

}
