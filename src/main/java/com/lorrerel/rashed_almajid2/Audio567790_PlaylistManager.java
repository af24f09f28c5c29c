/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The action of each request picks a branch in onHandleIntent. Load
 * reads a file through a PlaylistLoader and checks the file's age. Expand builds a larger playlist
 * from four string-array resources through a PlaylistExpander, and save writes a playlist through
 * a loader. The static currentPlaylist is shared across requests: load and expand replace it, and
 * save reads it. Every status change goes through setStatus, which also stores the status name in
 * shared preferences for the static is… helpers; cancel requests are handled in onStartCommand on
 * the main thread.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio567790_PlaylistManager extends IntentService {

	/**
	 * These action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on in
	 * onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so these reach receivers registered with that manager in
	 * this app process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.ERROR";

	/**
	 * These extra keys leave out the Audio567790 segment that the action strings and getPrefix()
	 * contain.
	 */
	public static final String EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource ID extras name string arrays that ACTION_EXPAND reads; a missing extra
	 * defaults to 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so the last loaded or expanded playlist outlives a single service instance within
	 * the process; ACTION_SAVE saves whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// this is set to true to cancel the whole operation
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last status; setStatus writes it together with the shared preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio567790_PlaylistManager() {
		super("Audio567790_PlaylistManager");
	}

	/**
	 * Passing 0 as max age makes loadPlaylist accept the file whatever its age, whereas an intent
	 * without that extra falls back to one day in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Audio567790_PlaylistManager.ACTION_LOAD, null, context,
				Audio567790_PlaylistManager.class);
		intent.putExtra(Audio567790_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio567790_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a {@link Playlist} from a file.
	 *
	 * @param maxAgeMillis The number of milliseconds which, if the stored playlist is
	 *                     older, it will be considered stale and not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Stays null on cancel, loader failure, a stale file or an I/O error. In those last two
		// cases the status becomes STALE, NOT_FOUND or ERROR_LOADING; on cancel or failure it is
		// left as the caller set it.
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (null != this.loader) {

			try {

				// The time is taken before loading, so the age is measured from the moment loading
				// started.
				long nowMilliseconds = System.currentTimeMillis();

				this.loader.load(this, filename);

				if (true == this.loader.isCancelled() || true == this.loader.hasFailed()) {

					// the loading was cancelled or aborted
					return playlist;
				}

				// Example: with a max age of 86400000 (one day) and a timestamp 1000 ms before
				// now, the age of 1000 is accepted; a negative age, from a timestamp in the
				// future, counts as stale unless maxAgeMillis is 0 or less.
				long fileAgeMilliseconds = nowMilliseconds - this.loader.timestamp;

				if (maxAgeMillis <= 0 ||
						(fileAgeMilliseconds >= 0 && fileAgeMilliseconds <= maxAgeMillis)) {

					playlist = this.loader.read(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before onHandleIntent replaces
					// currentPlaylist and sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);

				} else {

					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads shared preferences rather than the instance field, so callers without a service
	 * instance see the last status stored; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		// read the playlist status
		SharedPreferences sharedPrefs = context
				.getSharedPreferences(
						"com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager",
						Context.MODE_PRIVATE);

		if (null != sharedPrefs && sharedPrefs.contains("STATUS")) {

			returnStatus = PlaylistStatus
					.valueOf(sharedPrefs.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}

		return returnStatus;
	}

	public static String getPrefix() {

		return "com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or an empty file name skips the loader entirely and reports
		// ERROR_SAVING.
		if (null == playlist || null == filename ||
				"".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);

			// The save loader replaces any load loader in the field, so a cancel from
			// onStartCommand targets it, while onDestroy leaves it alone during SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == this.loader) {

				return;
			}
			try {
				this.loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(Audio567790_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(intent);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously on the calling thread, so the stored status is current before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// save the status in shared prefs
		SharedPreferences sharedPref = getSharedPreferences(
				"com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager",
				Context.MODE_PRIVATE);

		if (null != sharedPref) {
			SharedPreferences.Editor editor = sharedPref.edit();

			if (null != editor) {

				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * @param filename   the file name of the file (if saving or loading) that caused the error.
	 * @param playlistId the current playlist ID (if expanding)
	 */
	private void broadcastError(String filename, String playlistId) {

		// Reads this.status, so each caller sets the status first; receivers get the reason
		// through EXTRA_STATUS.
		Intent intent = new Intent();
		intent.setAction(Audio567790_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * read if a playlist is being expanded now.
	 */
	static boolean isExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * read if a playlist is being loaded or expanded now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * read if a playlist is being saved or expanded now.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Created before any intent is handled, so every broadcast in this class can use it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// cancel any ongoing operations
		if (this.status != PlaylistStatus.SAVING) {

			// don't cancel if saving

			if (null != this.loader &&
					(true == this.loader.isRunning() ||
							true == this.loader.isPending())) {

				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (null != this.expander &&
				(true == this.expander.isRunning() ||
						true == this.expander.isPending())) {

			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Requests run one at a time, in arrival order, on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are read, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent
						.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				if (null == filename || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// The cancelled flag is never reset, so once ACTION_CANCEL arrives, any later
					// load in the same instance also ends as CANCELLED_LOADING.
					if (true == this.cancelled ||
							(null != this.loader && true == this.loader.isCancelled()) ||
							(null != this.expander && true == this.expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// A null playlist here means stale, not found or an I/O error; EXTRA_STATUS
					// tells receivers which, and it still reads LOADING after a loader failure.
					if (null == playlist) {

						// send failure broadcast
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(intent2);

					} else {

						// send success broadcast (only if the downloader wasn't cancelled)
						if (null != playlist) {

							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist changes only on success, so a failed load keeps the
							// previous playlist.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcaster.sendBroadcast(intent2);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// get the IDs of the arrays from the intent
				// so that we can expand the current playlist

				Playlist playlist = null;
				// Expansion works from a snapshot of currentPlaylist; without one, the error
				// broadcast carries no playlist ID.
				Playlist origPlaylist = currentPlaylist;

				if (null != origPlaylist) {

					String playlistId = origPlaylist.id;

					// Each ID must name a string array resource; the four arrays go to expand
					// together.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (true == this.cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (null != origPlaylist) {

						Resources resources = getResources();

						if (null != resources) {
							// get the array of file names to expand the given
							// playlist with
							this.expander = new Playlist.PlaylistExpander(playlistId,
									origPlaylist.name);

							if (null != this.expander) {
								String[] fileNames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// copy the data of the orig. playlist
								// to the new expanded one
								this.expander.info = origPlaylist.info;
								this.expander.extras = origPlaylist.extras;
								this.expander.options = origPlaylist.options;
								this.expander.settings = origPlaylist.settings;

								playlist = this.expander.expand(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancelling the expander from onStartCommand or onDestroy while expand runs
					// ends here as CANCELLED_EXPANDING, with no save.
					if (null != this.expander && true == this.expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					// Order on success: EXPANDED is stored, AudioService is told, currentPlaylist
					// is replaced and broadcast, then the optional save moves the status to SAVING
					// and then SAVED or ERROR_SAVING.
					if (null != playlist) {

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// send success broadcast
						if (null != playlist) {

							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcaster.sendBroadcast(intent2);
						}

						if (true == saveAfter) {

							savePlaylist(playlist, filename);
						}

					} else if (!cancelled) {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; the playlist saved is whatever
				// the last load, expand or setCurrentPlaylist stored.
				setStatus(PlaylistStatus.SAVING);

				// save the current playlist

				String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still running, instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent) {

			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				this.cancelled = true;

				if (this.loader != null) {

					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}

		// The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
