/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome in local broadcasts that carry a status name, filename or playlist id.
 * A load reads a file through a Playlist.PlaylistLoader and, if it is fresh enough, stores it in
 * the static currentPlaylist. An expand builds a new playlist from that current one plus four
 * string-array resources, replaces currentPlaylist and can then save it. Each step records its
 * PlaylistStatus in a volatile field and in private shared preferences, so the static status
 * helpers can read it without a service instance. A cancel intent is acted on in onStartCommand,
 * before queuing, so it reaches a loader or expander that is still working.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audio567786_PlaylistManager extends IntentService {


	// ===========================================================
    // Constants
    // ===========================================================
	private static final String ACTION_LOAD    = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND  = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE    = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL  = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.action.CANCEL";

	/**
	 * EXTRA_FILENAME has the same string value as the public PLAYLIST_FILENAME_EXTRA, so a key
	 * written with one constant is read by the other.
	 */
	private static final String EXTRA_FILENAME = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private preferences file that holds the last status under STATUS_PREF_KEY;
	 * setStatus writes it and getStatus reads it.
	 */
	private static final String SHARED_PREF_KEY = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.broadcast.ERROR";

	/**
	 * The status extra holds a PlaylistStatus enum name, which can be turned back into the enum
	 * with PlaylistStatus.valueOf.
	 */
	public static final String PLAYLIST_STATUS_EXTRA = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_FILENAME_EXTRA = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";

	// ===========================================================
    // Fields
    // ===========================================================
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, hence volatile; each new job replaces the previous instance.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel intent it stays true for the life of this service instance, so any load
	 * or expand handled afterwards also reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * when its queue is empty; getCurrentPlaylist and setCurrentPlaylist share it with the rest of
	 * the package.
	 */
	private static Playlist currentPlaylist;



	// ===========================================================
    // Constructors
    // ===========================================================
	public Audio567786_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio567786_PlaylistManager");
	}


	// ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before any intent reaches onHandleIntent, because every outcome is sent
		// through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // ACTION_CANCEL is handled here because onHandleIntent takes intents in order, so a cancel
        // would only be seen there after the job it should stop had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio567786_PlaylistManager.ACTION_CANCEL.equals(action)) {

                // The running loader is flagged by writing its state directly and the expander is
                // asked to stop; the checks in onHandleIntent then turn the result into a
                // cancelled status.
                cancelled = true;

                if (store != null) {
                	store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) expander.cancel();

                stopSelf();
            }
        }

        // Every intent, a cancel included, is still queued for onHandleIntent, where ACTION_CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// During a save, store holds the saving loader, so the SAVING status keeps onDestroy from
		// cancelling it; only a pending or running load is flagged.
		if (status != PlaylistStatus.SAVING &&
			store != null && (store.isPending() || store.isRunning())) {
			// cancel the load
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel the expand
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always passes 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				Playlist playlist = null;
				// A null filename produces an ERROR broadcast with no filename extra, because
				// broadcastError skips null values.
				if (filename == null || filename.equals("")) {
					// Nothing to do... Let the listeners know about the error
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}

				// Checked after the load returns, so a cancel that arrived mid-load discards any
				// result; the expander test also catches a cancelled expander left over from an
				// earlier expand.
				if (cancelled ||
					(store != null && store.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// Exit early, cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					return;
				}

				// A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or the
				// loader failed or was cancelled without a change and status is still LOADING;
				// that status goes out in PLAYLIST_NOT_LOADED.
				if (playlist != null) {
					if (playlist != null) {

						Intent success = new Intent();
						success.setAction(BROADCAST_PLAYLIST_LOADED);
						success.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the global current playlist
						currentPlaylist = playlist;

						// Add information about the playlist
						success.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
						success.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

						// Send the broadcast out
						broadcaster.sendBroadcast(success);
					}
				} else {
					Intent fail = new Intent();
					fail.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					fail.addCategory(Intent.CATEGORY_DEFAULT);

					// Add information about the error
					fail.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
					fail.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

					// Send the broadcast out
					broadcaster.sendBroadcast(fail);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist
				Playlist curPlaylist = currentPlaylist;

				// Check to see if the playlist exists
				Playlist expandedPlaylist = null;
				if (curPlaylist != null) {

					// get the id so we know which playlist was not expanded
					final String oldId = curPlaylist.id;

					// Get the resource ids from the calling intent
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get the filename to save to from the calling intent
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Determine if we are to automatically save the playlist
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving can still be requested;
					// savePlaylist then treats the null name as ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, curPlaylist.id);

						expandedPlaylist = null;
					} else if (curPlaylist != null) {
						// Get a reference to the resources of the current application's context
						Resources resources = getResources();

						if (resources != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs; the new playlist keeps the current id and name.
							expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);

							if (expander != null) {
								// Get the file names of the tracks
								final String[] files = resources.getStringArray(filesResId);

								// Get the titles of the tracks
								final String[] titles = resources.getStringArray(titlesResId);

								// Get the descriptions of the tracks
								final String[] descriptions = resources.getStringArray(descriptionsResId);

								// Get the track types
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Initialize the expander
								// Copy the expansion info from the current playlist
								expander.creator = curPlaylist.creator;
								// Creator, image, annotation and info are copied so the expanded
								// playlist keeps the current playlist's metadata.
								expander.image = curPlaylist.image;
								expander.annotation = curPlaylist.annotation;
								expander.info = curPlaylist.info;

								// Expand the playlist and convert the result to an actual playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, so a cancel received mid-expansion discards
					// the result before currentPlaylist is replaced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// cancelled
						broadcastError(null, curPlaylist.id);

						return;
					}

					if (expandedPlaylist != null) {
						// AudioService is notified before currentPlaylist changes; the save below
						// writes expandedPlaylist directly rather than reading currentPlaylist.
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist; currentPlaylist is
						// only replaced below.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {

							Intent success = new Intent();
							success.setAction(BROADCAST_PLAYLIST_EXPANDED);
							success.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the global current playlist
							currentPlaylist = expandedPlaylist;
							
							// Add information about the playlist
							success.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

							// Send the broadcast out
							broadcaster.sendBroadcast(success);
						}

						// if the user wants to automatically save the file
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						// Reached only when not cancelled; a cancelled expand already sent its
						// ERROR broadcast at the top of this branch.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Report the error with the id of the playlist that was not expanded
						broadcastError(null, oldId);
					}
				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or empty
				// name ends as ERROR_SAVING in savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				// Get the current playlist
				final Playlist curPlaylist = currentPlaylist;

				// Get the filename from the calling intent
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(curPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand

			}
		}
	}

	// ===========================================================
    // Methods
    // ===========================================================
	public static String getActionPrefix() {
		// Prefix shared by every ACTION_ and BROADCAST_ constant but not by the extras, so callers
		// can match those names by prefix.
		return "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.";
	}

	/**
	 * Reads the status last committed by setStatus and returns UNKNOWN if none has been stored
	 * yet; the stored value must be a PlaylistStatus name for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = context.getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);

		if (pref != null && pref.contains(STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;

		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			expanding = true;
		}

		return expanding;
	}

	/**
	 * Each of these helpers compares one stored status read, so they reflect the latest setStatus
	 * call rather than the running service's field.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}

		return savingOrExpanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}

		return loadingOrExpanding;
	}

	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept the
	 * stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audio567786_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return load;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only if the load neither fails nor is cancelled, the data is not stale
	 * and the read succeeds; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING set, or the
	 * status left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();

		if (store != null) {
			try {

				final long startTime = System.currentTimeMillis();

				store.load(this, filename);

				if (store.isCancelled() ||
					store.hasFailed()) {
					return playlist;
				}

				final long now = startTime;
				final long maxAge = maxAgeMillisecs;
				// Age is measured from when loading began. Example: with maxAge 86,400,000 and a
				// timestamp 90,000,000 ms before that, the age exceeds maxAge and the status is
				// STALE; a timestamp later than the start time gives a negative age, which also
				// counts as stale.
				final long playlistAge = now - store.timestamp;

				if (maxAge > 0 &&
					(playlistAge < 0 || playlistAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);

				} else {
					// This data was loaded locally, so it is fresh
					playlist = store.read(this);

					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent publishes the playlist as
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}

			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException and would otherwise never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Used by ACTION_SAVE and after an expand. It replaces store with a loader that wraps the
	 * playlist, and it reports either PLAYLIST_SAVED or ERROR, each with the filename when one is
	 * given.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean error = false;
		boolean saved = true;

		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
		}

		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);

			if (store == null) {
				return;
			}

			try {
				store.save(this, filename);
			} catch (IOException e) {
				saved = false;
				e.printStackTrace();
			}

			if (saved) {
				setStatus(PlaylistStatus.SAVED);

				Intent success = new Intent();
				success.setAction(BROADCAST_PLAYLIST_SAVED);
				success.addCategory(Intent.CATEGORY_DEFAULT);

				success.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

				// Send the broadcast out
				broadcaster.sendBroadcast(success);
			} else {
				error = true;
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set first so a following broadcastError reports the new status; commit writes
	 * synchronously, so getStatus elsewhere sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences pref = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString(STATUS_PREF_KEY, status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; the filename and id extras are added only when they
	 * are non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Let the listeners know about the error
		Intent fail = new Intent();
		fail.setAction(BROADCAST_ERROR);
		fail.addCategory(Intent.CATEGORY_DEFAULT);

		// Add information about the error
		fail.putExtra(PLAYLIST_STATUS_EXTRA, status.name());

		if (filename != null) fail.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		if (playlistId != null) fail.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		// Send the broadcast out
		broadcaster.sendBroadcast(fail);
	}

}
