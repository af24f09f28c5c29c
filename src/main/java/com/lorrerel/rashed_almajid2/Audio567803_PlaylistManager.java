/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one request at
 * a time, and reports each outcome by local broadcast and by a status name stored in private
 * SharedPreferences. LOAD reads a file through Playlist.PlaylistLoader and rejects it as stale
 * when it is older than the allowed age. EXPAND builds a new playlist from four string-array
 * resources, using the current playlist's id and metadata, and can then save it. SAVE writes the
 * current playlist, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. CANCEL is
 * caught on the main thread in onStartCommand, which sets flags that the worker checks.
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

public class Audio567803_PlaylistManager extends IntentService
{
	public Audio567803_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio567803_PlaylistManager");
	}

	static public String getActionPrefix()
	{
		// Broadcast actions are this prefix plus "broadcast.NAME", for example the prefix followed
		// by "broadcast.ERROR".
		return "com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.";
	}


	//
	//	Builds a LOAD request for the given file that accepts a cached playlist of any age.
	//
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(
				"com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.LOAD",
				null, ctx, Audio567803_PlaylistManager.class);
		// Extra keys use the shorter "com.lorrerel.rashed_almajid2.PlaylistManager." prefix.
		// Senders and receivers must use these exact literal keys.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
			filename);
		// Zero turns off the age check in loadPlaylist, which tests only positive limits. Without
		// this extra, onHandleIntent would default to one day.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}

	/**
	 * Reads the status that setStatus writes to the same preferences file as an enum name, so
	 * static callers can see it without a service instance. Returns UNKNOWN when no status has
	 * been stored yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(
			"com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager",
			Context.MODE_PRIVATE);
		if (settings != null  &&  settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = loadStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = loadStatus(ctx);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = loadStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}



	/**
	 * Gets the most recently loaded or expanded Playlist.
	 *
	 * @return the current Playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist()
	{
		// The field is static, so every service instance in the process shares this one playlist.
		return currentPlaylist;
	}

	/**
	 * Replaces the Playlist that later EXPAND and SAVE requests work on.
	 *
	 * @param playlist a reference to a Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, so it must be created before onHandleIntent runs,
		// which the service lifecycle ensures.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		//
		//	Ask any load or expansion that is still running to stop.
		//
		if (     status != PlaylistStatus.SAVING  &&  loader != null  &&
			(loader.isLoading()  ||  loader.isSaving()))
		{
			// This step is skipped while status is SAVING, so destroying the service does not mark
			// a loader that is writing a file as cancelled.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null  &&
			(expander.isRunning()  ||  expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect even while the worker is busy with another request.
			if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.CANCEL".equals(action))
			{
				//	Flag the cancellation so the worker thread stops after its current step.
				cancelled = true;
				//
				//	Ask a running load or expansion to abort.
				//
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() with no id stops the service even when other requests are still
				// queued.
				stopSelf();
			}
		}
		// The CANCEL intent is also queued here, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist ret = null;

		// The loader is kept in a field so that onStartCommand and onDestroy can cancel it. The
		// local copy keeps this method on the same object if the field is replaced.
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader ldr = loader;
		if (ldr != null)
		{
			try
			{
				long timeNow = System.currentTimeMillis();
				ldr.load(Audio567803_PlaylistManager.this, filename);
				// A cancelled or failed load returns null without setting a status, so status
				// stays LOADING and onHandleIntent decides what to report.
				if (ldr.isCancelled() || ldr.hasFailed())
				{
					return ret;
				}
				// With timeNow at 10,000,000 and a timestamp of 9,000,000, the delta is 1,000,000,
				// well under a one-day limit of 86,400,000. A negative delta, meaning the
				// timestamp is in the future, counts as stale.
				long timeDelta = timeNow - ldr.timestamp;
				if (maxAgeMillisecs > 0L  &&  (timeDelta < 0L  ||  timeDelta > maxAgeMillisecs))
				{
					//	Leave the Playlist null - this result should be ignored.
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
				else
				{
					ret = ldr.read(Audio567803_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the PLAYLIST_LOADED broadcast
					// goes out.
					AudioService.onPlaylistLoaded(ret);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// before the general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null  &&  filename != null  &&  !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			//	A new loader wraps the playlist that is to be written out.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(
					Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error report below. That report is reached for a null
				// playlist, a null or empty filename, or an IOException.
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

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		//
		//	The status is also kept in SharedPreferences so that it can be read by loadStatus().
		//
		SharedPreferences settings =
			getSharedPreferences("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so loadStatus can see the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
				// When the extra is missing, a cached playlist older than one day is rejected as
				// stale.
				long maxAgeMillisecs =
					intent.getLongExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null  &&  !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any of the three cancel signals counts, including the expander left over
					// from an earlier EXPAND.
					if (cancelled  ||
						(loader != null  &&  loader.isCancelled())  ||
						(expander != null   &&  expander.isCancelled()))
					{
						//	A cancelled load is reported as an error.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// A null playlist without a cancellation means STALE, NOT_FOUND,
						// ERROR_LOADING, or a failed load that is still LOADING. The STATUS extra
						// tells receivers which one.
						Intent outIntent = new Intent();
						outIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", status.name());
						outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(outIntent);
					}
					else
					{
						if (playlist != null)
						{
							Intent outIntent = new Intent();
							outIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
							outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(outIntent);
						}
					}
				}
				else // Invalid filename
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// A missing ID extra defaults to 0, which names no resource, so callers must
					// supply all four arrays.
					int filesResId =
						intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
						intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
						intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename)  &&
						intent.getBooleanExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Resources res = null;

					Playlist expanded = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					//
					//	Build the expanded playlist from the track arrays in the resources.
					//
					else if (playlist != null  &&  (res = getResources()) != null)
					{
						// Kept in a field so that a CANCEL arriving during expansion can reach it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.version = playlist.version;
							expander.language = playlist.language;
							expander.timestamp = playlist.timestamp;
							// The files, titles, descriptions and track types arrays are passed in
							// that order to expand.
							expanded = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
					// Checked after expansion, so a cancel that arrives mid-run is reported even
					// if a playlist was built.
					if (expander != null  &&  expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent outIntent = new Intent();
							outIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expanded;
							outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(outIntent);
						}
						if (saveAfterExpanding)
						{
							// The save runs after the EXPANDED broadcast, and its own SAVED or
							// ERROR broadcast follows.
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled)
					{
						// The !cancelled test keeps a request already reported by the early
						// cancelled branch from sending a second error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist was last loaded, expanded or set. savePlaylist sets
				// SAVING again itself.
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.CANCEL".equals(action))
			{
				//	Cancellation is handled in onStartCommand().
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		//	Reports the current status, with the file name and playlist ID when known.
		Intent outIntent = new Intent();
		outIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra reflects the latest setStatus call, so every caller sets the status
		// before calling this method.
		outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			outIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(outIntent);
	}


	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives each service instance. It is written by LOAD, EXPAND and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the main thread, in onStartCommand and onDestroy, reads and cancels what
	 * the worker thread assigns.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;	//	Set when a CANCEL intent arrives.
	/**
	 * An in-memory copy of the persisted status, read for broadcast extras and by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
