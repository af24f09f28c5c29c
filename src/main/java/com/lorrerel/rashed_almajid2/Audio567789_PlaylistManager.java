/*
 * An IntentService that loads, expands and saves one playlist at a time on its worker thread and
 * reports each outcome with a local broadcast. The last playlist loaded or expanded is held in a
 * static field shared by the whole process, so EXPAND and SAVE work on whatever an earlier LOAD,
 * EXPAND or setCurrentPlaylist left there. Each status change is written to private shared
 * preferences, so the static helpers can report progress to other components without a service
 * instance. A CANCEL intent is acted on in onStartCommand, on the main thread, by setting flags
 * that onHandleIntent checks once a load or expansion returns.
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

public class Audio567789_PlaylistManager
extends IntentService
{
	/// Intent <b>action</b> to load a playlist file. A PLAYLIST_LOADED broadcast is sent
	/// when the playlist has been loaded, PLAYLIST_NOT_LOADED when it could not be used,
	/// and ERROR when loading was cancelled or no file name was given.

	static final String ACTION_LOAD			= "com.lorrerel.rashed_almajid2.Audio567789.PlaylistManager.action.LOAD";

	/**
	 * Acted on in onStartCommand; it is also passed to the queue, but onHandleIntent has no branch
	 * for it, so nothing more happens there.
	 */
	public static final String ACTION_CANCEL = "com.lorrerel.rashed_almajid2.Audio567789.PlaylistManager.action.CANCEL";

	/**
	 * Expands currentPlaylist from four string-array resource ids given in the EXTRA_*_RES_ID
	 * extras, and can then save it when EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	public static final String ACTION_EXPAND = "com.lorrerel.rashed_almajid2.Audio567789.PlaylistManager.action.EXPAND";
	/**
	 * Writes currentPlaylist to the file named in EXTRA_FILENAME.
	 */
	static final String ACTION_SAVE			= "com.lorrerel.rashed_almajid2.Audio567789.PlaylistManager.action.SAVE";

	/**
	 * Every broadcast action begins with this prefix, and LocalBroadcastManager delivers them only
	 * inside this process.
	 */
	private static final String BROADCAST_PREFIX = "com.lorrerel.rashed_almajid2.Audio567789.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED        = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED    = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED      = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR                  = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_SAVED	     = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String EXTRA_FILES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * When the extra is absent, onHandleIntent uses 24 hours (86,400,000 ms); a value of 0 or less
	 * turns the age check off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS    = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME             = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID          = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name() of the status at the time of the broadcast.
	 */
	static final String EXTRA_STATUS               = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS";

	/**
	 * Name of the preferences file whose "STATUS" key setStatus writes and getStatus reads.
	 */
	private static final String PREF_NAME = "com.lorrerel.rashed_almajid2.Audio567789.PlaylistManager";
	/**
	 * Static, so it outlives any one service instance for as long as the process runs; it is set
	 * only after a successful load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible. This class only ever sets it to true, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the stored status, read by broadcastError and by the NOT_LOADED broadcast
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader of the current load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Kept in a field so a CANCEL arriving during expansion can reach it; it still refers to the
	 * last expander after that expansion ends.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/// Builds a LOAD intent for the given file; a max age of 0 accepts the saved
	/// playlist regardless of its age.
	static Intent newLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio567789_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/// <summary>
	/// Returns the status the manager last stored in its preferences.
	/// </summary>
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when nothing has been stored; valueOf round-trips because setStatus
		// stores only name() values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Audio567789_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ string and BROADCAST_PREFIX, but not of the EXTRA_ keys,
	 * which lack the Audio567789 segment.
	 */
	public static String getActionPrefix() {
		return "com.lorrerel.rashed_almajid2.Audio567789.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio567789_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio567789_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this service sends goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is marked cancelled, but not while a save is running, so a save
		// underway is not cut short here; a running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING   &&
			playlistFile != null              &&
			(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// Stored first, so isLoadingOrExpanding returns true for the whole load.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24
			* 60 * 60 * 1000);

			// A null or empty name gives ERROR_LOADING and an ERROR broadcast carrying only the
			// status, because broadcastError leaves out a null file name.
			if (fileName != null && !"".equals(fileName))
			{
				// loadPlaylist leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still
				// at LOADING when the loader reports a failure.
				final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Checked after loading because CANCEL may arrive while the load runs. expander
				// can be left over from an earlier EXPAND in this instance, so a cancelled
				// expander also makes a load report CANCELLED_LOADING.
				if ( cancelled ||
					 (playlistFile != null && playlistFile.isCancelled()) ||
					 (expander != null && expander.isCancelled()) )
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						/// broadcast: loaded ///

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before sending, so receivers that call getCurrentPlaylist get the
						// new playlist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_FILENAME,    fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					/// broadcast: not loaded ///

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart; after a loader
					// failure the value is still LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());

					broadcast.putExtra(EXTRA_FILENAME, fileName);

					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		}

		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			/// gather info for the expander ///

			final Playlist sourcePlaylist = currentPlaylist;

			if (sourcePlaylist != null)
			{
				// Captured so the error broadcasts below can name the source playlist.
				final String sourcePlaylistId = sourcePlaylist.id;

				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for one that doesn't, such as the default 0.
				final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
				final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);

				final String fileName            =        intent.getStringExtra(EXTRA_FILENAME);
				// For a null name, !"".equals(null) is true, so with the flag set a save is still
				// tried, and savePlaylist then reports ERROR_SAVING.
				final boolean shouldBeSavedAfter = !"".equals(fileName)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				/// expand the playlist ///

				Playlist playlist;
				// When a cancel came in before expanding, the error is reported here and playlist
				// stays null, so the error branch at the end is skipped because cancelled is true.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
				}
				else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expand runs, so onStartCommand can cancel it
						// while it works.
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (this.expander != null) {
							final String[] files        = resources.getStringArray(filesResId);
							final String[] titles       = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes   = resources.getStringArray(trackTypesResId);

							/// carry the source playlist's attributes over
							final Playlist.PlaylistExpander expander = this.expander;
							expander.owner    = sourcePlaylist.owner;
							expander.source   = sourcePlaylist.source;
							expander.category = sourcePlaylist.category;
							expander.extras   = sourcePlaylist.extras;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}

				// Checked after expand because a cancel can arrive during expansion; a cancelled
				// expander discards any result.
				if ( this.expander != null &&
					 this.expander.isCancelled()  )
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, before currentPlaylist is replaced by it.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						/// broadcast: expanded

						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before sending, so receivers see the expanded playlist through
						// getCurrentPlaylist.
						currentPlaylist = playlist;

						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// SAVED or ERROR_SAVING, and receivers get a separate SAVED or ERROR
					// broadcast.
					if (shouldBeSavedAfter) {
						savePlaylist(playlist, fileName);
					}
				}

				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}

			else {
				/// no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// With no current playlist or no file name, savePlaylist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so CANCEL takes effect while the worker is still busy with an
		// earlier intent instead of waiting behind it in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the stored status, so they work from any component even when no service
	 * instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status0 = getStatus(context);
		return status0 == PlaylistStatus.LOADING ||
		       status0 == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status0 = getStatus(context);
		return status0 == PlaylistStatus.SAVING  ||
		       status0 == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastError(String fileName, String playlistID)
	{
		/// broadcast: error

		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Every error carries the current status, so receivers can tell which step failed.
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * On success it returns right after the SAVED broadcast; an empty or null argument, or an
	 * IOException from save, falls through to ERROR_SAVING and an ERROR broadcast with the file
	 * name. playlistFile is replaced first, so onDestroy sees a save in progress.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null  &&
			fileName != null  &&
			!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				/// broadcast: saved ///

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, fileName);

				broadcastManager.sendBroadcast(broadcast);

				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		if ((playlistFile = new Playlist.PlaylistLoader()) != null)
		{
			PlaylistStatus error;
			try {
				// Taken before the load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				// Returns null without changing status, which leaves LOADING stored.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}
				// With timestamp 1,000 and now 90,000,000, the age is 89,999,000, which is above
				// the 86,400,000 default, so the result is STALE; a negative age, from a timestamp
				// later than now, is also stale.
				final long playlistAge = now - playlistFile.timestamp;
				if (maxAgeMillis > 0 &&
					(playlistAge < 0  ||
					 playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.read(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent replaces currentPlaylist and
				// broadcasts LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(error);
		}

		return playlist;
	}

	/**
	 * Called from onHandleIntent paths on the worker thread; commit writes synchronously, so
	 * getStatus in other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
