/*
 * Runs a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, seek, previous/next, shuffle and repeat requests to a bound AudioService,
 * while a bound AudioCacheService keeps a download record for each track. onStart binds both
 * services and registers three local broadcast receivers; onStop cancels the cache sync pass,
 * unbinds what is bound and unregisters the receivers, so every service field is null-checked in
 * between. A playlist comes either straight from resources in onCreate or from
 * Audio567792_PlaylistManager broadcasts, and syncServicePlaylist, refreshList and a CacheSyncTask
 * pass then bring the service, the adapter and the cache records into line. Context-menu actions
 * run a permission chain before starting SetRingtoneService, and a progress dialog starts a
 * background metadata lookup whose result reaches showTrackInfoDialog.
 */
package com.lorrerel.rashed_almajid2;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and it is also the adapter's
 * item-click and context-menu callback. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu on this instance, and those calls share the playlist, audioService and
 * audioCacheService fields with every other handler in the class.
 */
public class Audio567792 extends AndromoActivity
												implements View.OnClickListener,
														   PlaylistAdapter.ItemClickListener,
														   PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Walks the host's playlist on a worker thread and checks each tracked item's cache record
	 * against the files on disk and against what the audio service is playing. It returns true
	 * when any record was rewritten, so that onPostExecute redraws the whole list once instead of
	 * once per item. It reads host fields directly from the worker thread. A new instance is
	 * created for every pass because an AsyncTask runs only once.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The creator assigns this right after construction and before execute(). doInBackground
		 * dereferences it without a null check, so both places that create the task
		 * (cacheConnection and refreshList) set it first.
		 */
		Audio567792	host;

		@Override protected final Boolean doInBackground(Void... params)
		{
			// This starts false and only ever becomes true. A single changed record anywhere in
			// the list is enough to make onPostExecute call notifyDataSetChanged.
			boolean needFullRefresh = false;

			Playlist playlist = host.playlist;
			// Nothing is checked until both a playlist and the cache service exist. Without the
			// cache service there are no records to reconcile, and the pass returns false.
			if (playlist != null && host.audioCacheService != null)
			{
				// The two settings are read once per pass. With caching disabled, every existence
				// check below leaves fileExists false. A downloaded record then loses its flag,
				// and a DOWNLOADED state becomes NONE, even if the file is still on disk.
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// There are two versions of the loop. With the audio service bound, it also
				// mirrors the playing and paused state and resumes queued downloads. Without the
				// service, only the on-disk checks run.
				if (host.audioService != null)
				{
					final boolean playingOurPlaylist = host.playlist.matches(host.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() is compared
					// instead, and every later use of isCurrentItem is also combined with
					// playingOurPlaylist.
					final AudioItem currentItem = playingOurPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = host.playlist.size();
					// isCancelled is tested before each track, so the cancel(true) in onStop ends
					// the pass at the next item boundary. A pass that ends this way returns
					// whatever it had found so far, and onPostExecute ignores it.
					for (int track = 0; track < trackCount && !isCancelled(); track++)
					{
						// Get the item at this position.
						final AudioItem item = host.playlist.getItem(track);
						if (item != null)
						{
							final String fileName = item.uri;
							final boolean isCurrentItem = item.matches(currentItem);

							// Only items tracked by the cache need their status checked.
							if (host.audioCacheService.isTracked(fileName))
							{
								// getCacheItem is only called after isTracked has confirmed the
								// URI, and its result is used without a null check.
								CacheItem cacheItem = host.audioCacheService.getCacheItem(fileName);

								// Two forms of "downloaded" are handled. If the downloaded flag is
								// set but the file is gone, the flag is cleared. If the flag is
								// unset but the state is DOWNLOADED, the flag is set when the file
								// exists and the state becomes NONE when it does not. That second
								// branch always counts as a change.
								if (cacheItem.downloaded)
								{
									// Check that the copy on external storage still exists.
									boolean fileExists = false;
									if (cacheEnabled && host.audioCacheService != null)
									{
										final String filePath = cacheItem.fileName;
										// A null or empty stored file name counts as a missing
										// file, so no path is ever built from an empty name.
										if (filePath != null && filePath.length() > 0)
										{
											File audioFile = new File(host.audioCacheService.getFilePath(filePath));
											fileExists = audioFile.exists();
										}
									}
									if (!fileExists)
									{
										host.audioCacheService.setDownloaded(fileName, false);
										needFullRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check to see if the file still exists on the phone.
									boolean fileExists = false;
									if (cacheEnabled && host.audioCacheService != null)
									{
										final String filePath = cacheItem.fileName;
										if (filePath != null && filePath.length() > 0)
										{
											File audioFile = new File(host.audioCacheService.getFilePath(filePath));
											fileExists = audioFile.exists();
										}
									}

									// If it doesn't, set its status to NONE.
									if (fileExists)
									{
										host.audioCacheService.setDownloaded(fileName, true);
									}
									else
									{
										host.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									needFullRefresh = true;
								}

								// Resume a queued download if auto download is on.
								final CacheItem.CacheState cacheState = cacheItem.state;
								// A queued item goes back onto the download queue only when
								// auto-download is on, the item reports itself downloadable, and
								// it is not a live stream. Otherwise it stays queued until a later
								// pass.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.type.isLiveStream())
										{
											// Add it to the download queue.
											host.audioCacheService.queueDownload(item.uri);
										}
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// If the current item isn't this file, or if we're not playing
									// this playlist, then stop it.
									if (!playingOurPlaylist || !isCurrentItem)
									{
										// A PLAYING or STREAMING record is stale when the service
										// is on another playlist or on another item of this one,
										// so it is moved to STOPPED. The service's own current
										// item keeps its state and is updated by the block below.
										host.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										needFullRefresh = true;
									}
								}
							}

							// If we're playing this item, make the status in the service match.
							if (playingOurPlaylist && isCurrentItem)
							{
								// For the item the service is on, the record copies the service:
								// STREAMING or PLAYING while playing (chosen by isStreaming), and
								// PAUSED while paused.
								if (host.audioService.isPlaying())
								{
									if (host.audioService.isStreaming())
									{
										host.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
									}
									else
									{
										host.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
									}
								}
								else if (host.audioService.isPaused())
								{
									host.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
								}
								else
								{
									// In any other service state, such as stopped or preparing,
									// the record is left as it is. The continue skips setting
									// needFullRefresh for this item.
									continue;
								}
								needFullRefresh = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file-existence checks run. Queued
					// downloads and play states are left alone until a pass runs with the service
					// bound.
					final int trackCount = host.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						// Get the item at this position.
						AudioItem item = host.playlist.getItem(index);
						if (item != null)
						{
							final String fileName = item.uri;
							if (host.audioCacheService.isTracked(fileName))
							{
								CacheItem cacheItem = host.audioCacheService.getCacheItem(fileName);

								if (cacheItem.downloaded)
								{
									// Check that the copy on external storage still exists.
									boolean fileExists = false;
									if (cacheEnabled && host.audioCacheService != null)
									{
										final String filePath = cacheItem.fileName;
										if (filePath != null && filePath.length() > 0)
										{
											File audioFile = new File(host.audioCacheService.getFilePath(filePath));
											fileExists = audioFile.exists();
										}
									}
									if (!fileExists)
									{
										host.audioCacheService.setDownloaded(fileName, false);
										needFullRefresh = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Check to see if the file still exists on the phone.
									boolean fileExists = false;
									if (cacheEnabled && host.audioCacheService != null)
									{
										final String filePath = cacheItem.fileName;
										if (filePath != null && filePath.length() > 0)
										{
											File audioFile = new File(host.audioCacheService.getFilePath(filePath));
											fileExists = audioFile.exists();
										}
									}

									// If it doesn't, set its status to NONE.
									if (fileExists)
									{
										host.audioCacheService.setDownloaded(fileName, true);
									}
									else
									{
										host.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									needFullRefresh = true;
								}
							}
						}
					}
				}
			}
			else if (host.playlist != null)
			{
				final AudioCacheService service = host.audioCacheService;
			}

			return needFullRefresh;
		}

		/**
		 * This runs on the UI thread. One notifyDataSetChanged redraws every row when any record
		 * changed. It is skipped when the task was cancelled, and it tolerates a missing
		 * recyclerView or adapter.
		 */
		@Override protected final void onPostExecute(Boolean needFullRefresh)
		{
			if (!isCancelled())
			{
				if (needFullRefresh)
				{
					if (host.recyclerView != null)
					{
						RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override protected final void onCancelled()
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles results from the playlist manager. A loaded or expanded playlist replaces the local
	 * one; a not-loaded result rebuilds the list through expandPlaylist; an expanding error
	 * collapses the refresh indicator. onStart registers it for the five manager actions, and
	 * onStop unregisters it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Grab whether or not we're playing our playlist before it gets replaced.
				boolean playingOurPlaylist;
				// playingOurPlaylist is captured before playlist is replaced. A bound service with
				// no playlist of its own counts as "ours", so the new list gets pushed to it. With
				// no service bound, nothing is pushed.
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
					{
						playingOurPlaylist = serviceList.matches(playlist);
					}
					else
					{
						playingOurPlaylist = true;
					}
				}
				else
				{
					playingOurPlaylist = false;
				}

				// Grab the repeat and shuffle modes since we'll want to retain those.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Replace the loaded playlist with the new one.
				final Playlist tempList = Audio567792_PlaylistManager.getLoadedPlaylist();
				// If the manager reports a load but the loaded playlist is null, the current list,
				// the UI and the service are left untouched.
				if (tempList != null)
				{
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The assignment comes first, so syncServicePlaylist compares the service's
					// list with the new list and carries the service's current track over into it.
					// refreshList then rebinds the adapter and starts a cache sync pass.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// The list with the kept modes is handed back to the manager and saved to
					// PlaylistFile.
					savePlaylistState();

					// playingOurPlaylist is only true when audioService was non-null, so this
					// dereference is guarded. Resetting retryCount gives the service a fresh retry
					// budget on the new list.
					if (playingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					// If the service is paused on this list, the elapsed-time display is set
					// blinking again, matching what the Paused broadcast and onServiceConnected
					// do.
					if (audioService != null && isPlayingOurPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so the list is rebuilt from the resource
				// arrays. expandPlaylist also shows the refresh indicator until an expanded or
				// error result arrives.
				expandPlaylist();
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Grab whether or not we're playing our playlist before it gets replaced.
				boolean playingOurPlaylist;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
					{
						playingOurPlaylist = serviceList.matches(playlist);
					}
					else
					{
						playingOurPlaylist = true;
					}
				}
				else
				{
					playingOurPlaylist = false;
				}

				// Grab the repeat and shuffle modes since we'll want to retain those.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Replace the loaded playlist with the new one.
				final Playlist tempList = Audio567792_PlaylistManager.getLoadedPlaylist();
				if (tempList != null)
				{
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();

					if (playingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// This runs whether or not a playlist came back, so the indicator that
				// expandPlaylist showed is always collapsed once expansion ends.
				hideRefreshAction();
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here.
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// PlaylistStatus.valueOf throws IllegalArgumentException when the status
					// string names no constant. Only a null extra is filtered out above.
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only an expanding failure needs UI work: the refresh indicator started
						// by expandPlaylist is collapsed. Save and load errors fall through with
						// no visible effect.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Copies service broadcasts into the transport controls and the list. onStart registers it for
	 * the five service actions, and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// isPlayingOurPlaylist is also false while no service is bound. Broadcasts about
			// another screen's playlist, or ones arriving before the bind completes, therefore
			// never change this UI.
			if (!isPlayingOurPlaylist())
			{
				// Not for us.
				return;
			}

			if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
				intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				// A missing or unrecognised STATE extra makes valueOf throw, with null giving a
				// NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing shows the pause button and resets the bar and the elapsed time to
					// zero before the new track reports a position, so the previous track's
					// progress is not left on screen.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setElapsedTime("0:00");
					}
					break;

					// The title is blanked only when it is not already the no-track text, so a "no
					// track" label survives a stop.
					case Stopped:
					{
						resetProgress();
						updatePlayButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					// Playing goes through refreshPlaybackUi. That reads the duration, sets the
					// bar's maximum and starts the once-a-second progress polling.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopTimeBlink();
					}
					break;

					// Paused leaves the bar where it is and blinks the elapsed time. stopTimeBlink
					// in the other states makes the time visible again.
					case Paused:
					{
						updatePlayButtons(false);
						startTimeBlink();
					}
					break;

					default:
						break;
				}

				// recyclerView is used without a null check. onCreate assigns it before onStart
				// registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Update the progress bar.
					final int position = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
					// A missing position extra defaults to 0. The same value feeds both the seek
					// bar and the formatted elapsed-time text.
					seekBar.setProgress(position);
					setElapsedTime(TimeFormatter.format(position));
				}
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track string. Non-empty text is blanked
				// while the service is stopped, unless the label already reads "no track", which
				// matches the Stopped handling above.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here.
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action))
			{
				// Show the error as the now-playing text.
				final String errorMessage = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * This is the file name the playlist manager is given for every load and save from this
	 * screen, so loads and saves agree on one stored list.
	 */
	private static final String PlaylistFile = "Audio567792_playlist.json";
	/**
	 * The cache service selects this file as soon as it is bound. mergeAndDelete is then called
	 * with the per-screen file name, before the first sync pass runs.
	 */
	private static final String PlaybackCache = "audio_cache.dat";
	/**
	 * This request code is for the system write-settings screen. It stays apart from the
	 * permission request codes 1 to 3, which are the sound types themselves.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The ids passed to showDialog and removeDialog for the info dialog and the progress dialog.
	 * onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean defaultFlag = true;
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * -1 means not yet resolved. onCreate fills it from AppIdentity, and the share actions use it
	 * for the app-name fallback text.
	 */
	int appLabelId = -1;
	private int toolbarColor;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the track index carried across the
	 * permission dialogs and the settings screen. -1 means nothing is pending, and declines,
	 * cancels and finished requests put both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These are the starting values only. applyThemeColors, called from onCreate and
	 * onToolbarSwatchReady, replaces them with colours taken from the toolbar theme.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;
	/**
	 * serviceBinding stops onStart from issuing a second bind while one is in progress. onStop
	 * clears both flags only when the bind had completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is reached through serviceRef.get(), and the checks below allow for that
			// returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingOurPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			// There are three cases. If the service has no playlist or an empty one, it is given
			// ours with autoplay off. If it already holds a matching list, the activity adopts the
			// service's instance so both share one current index. If it is on another list, it is
			// left as it is.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0)
				{
					// The service hasn't been given the current playlist yet, so give it to it now.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(serviceList))
				{
					playlist = serviceList;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				// A track index from the launching intent takes priority over the generic autoplay
				// flag. Both are cleared once used, so a later rebind does not replay them.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}
		@Override public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * When the cache service binds, its cache file is selected and a sync pass starts at once, so
	 * the rows show current download states without waiting for a playlist change.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// selectCache has to come before the merge and the sync task, so that both work on
			// PlaybackCache.
			audioCacheService.selectCache(PlaybackCache);
			audioCacheService.mergeAndDelete("Audio567792_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = Audio567792.this;
			cacheSyncTask.execute();
		}
		@Override public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHelper = null;
		}
	};
	/**
	 * Each flag controls both whether its context-menu entry is added and whether a selection of
	 * that entry is acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Each blink tick applies the current value and then flips it, so the elapsed-time view
	 * alternates between visible and invisible while the timer runs.
	 */
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Polls the position once a second. It re-posts itself only while isPlaying is true, so
	 * pausing or stopping ends the loop. A position of -1 shows "0:00". onStop nulls seekBar,
	 * which stops any later tick from touching the bar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				// Update the progress bar.
				if (seekBar != null)
				{
					int time = audioService.getCurrentPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setElapsedTime(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(time);
						setElapsedTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	private AudioCacheApi cacheHelper;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction ran before the menu existed. onCreateOptionsMenu then expands the
	 * refresh item and clears it. It is saved in the instance state as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshActionPending;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
	 * that need the manager.
	 */
	private boolean refreshActionEnabled;
	/**
	 * The result of Playlist.isExpandable for this screen's resource arrays. It decides between a
	 * manager load and a direct build, and onRestart and onStop check it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, onServiceConnected or refreshList plays track 0 once and clears it. onCreate
	 * starts it as false.
	 */
	private boolean autoPlayPending;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
	 * of onServiceConnected and refreshList first has both a playlist and the service uses it,
	 * then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingConfig;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	//**************************************************************************************************
	// Track Info
	//**************************************************************************************************
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState. It is null
	 * until the info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * The vertical scroll offset of the description inside the info dialog. It is saved in the
	 * instance state and reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose metadata is being fetched, and the task doing it. A non-null pendingItem in
	 * the saved state makes onCreate treat the info dialog as active. showTrackInfoDialog,
	 * cancelling the progress dialog and onDestroy clear them.
	 */
	AudioItem pendingItem;
	AudioInfoTask pendingTask;
	/**
	 * The URI of a live stream whose metadata lookup is skipped; isNewBadHtml compares against it.
	 * It is volatile so that a write made on another thread is seen on the UI thread. It is saved
	 * under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * The storage-permission step of the set-sound chain, reached once write-settings access is
	 * confirmed. When the permission is missing, it requests it with the sound type as the request
	 * code, so onRequestPermissionsResult knows which sound to set. When it is granted, it starts
	 * the service at once; type 2, for example, becomes TYPE_NOTIFICATION.
	 */
	private void setSoundWithPermissionCheck(int type, int index)
	{
		// Cache this.
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog either requests the permission on OK or forgets the pending
				// pair on cancel or any other button.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
								}
								break;

								case DialogInterface.BUTTON_POSITIVE:
								{
									// The cached type is the request code, so the result handler
									// picks the same sound type the user chose.
									ActivityCompat.requestPermissions(Audio567792.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								}
								break;

								default:
								{
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
								}
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Permission has already been granted
			switch (type)
			{
				case 1:
				{
					startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2:
				{
					startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3:
				{
					startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load PlaylistFile, passing maxage through as the
	 * max-age extra. onCreate passes 0 while a track-info dialog is being restored; otherwise
	 * callers pass 1000*60*60*24 = 86,400,000 milliseconds.
	 */
	private void loadPlaylist(long maxage)
	{
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.action.LOAD", null,
						this, Audio567792_PlaylistManager.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", PlaylistFile);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * Fills the track-info fields from the item and an optional lookup result. Artist, album and
	 * year are always set to empty strings, so onPrepareDialog hides those rows; only the title,
	 * the listener block and the description can show.
	 */
	private void setTrackInfo(AudioItem item, AudioResult result)
	{
		String shoutcast;
		// The result is compared by reference with AudioResult.empty(). Only a result other than
		// that exact object fills the listener block, with one line each for status, current and
		// unique listeners, peak, maximum and bitrate.
		if (result != null && result != AudioResult.empty())
		{
			final String newline = System.getProperty("line.separator");
			// If the result has a title, it is appended after two line separators. For example,
			// item "Song" and result title "Live" give "Song", a blank line, then "Live".
			// Otherwise the item title alone is used.
			trackInfoTitle = (result.getTitle().length() > 0) ?
					item.title + newline + newline + result.getTitle() : item.title;
			shoutcast = getString((result.status != 0) ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
			shoutcast += newline;
			shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending pair right away, so a later instance save does not record a lookup that
	 * has finished. The dialog work is posted to handler, which was created with the activity, so
	 * it runs on the UI thread.
	 */
	void showTrackInfoDialog(final AudioItem item, final AudioResult result)
	{
		pendingTask = null;
		pendingItem = null;

		// Make it all happen on the UI thread.
		if (handler != null)
		{
			// The runnable removes the progress dialog before showing the info dialog, and resets
			// the scroll offset so the new track starts at the top.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The final step of the set-sound chain. It checks storage, playlist, index and item kind
	 * before passing the item, the folder and the type to SetRingtoneService. Every failure shows
	 * a long toast and starts nothing.
	 */
	private void startSetRingtoneService(int index, int type)
	{
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// Get the selected list item.
				AudioItem item = null;
				// An index outside the playlist leaves item null and gives the could-not-get-item
				// toast instead of an exception.
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Live streams can't be set as any type of ringtone.
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Live streams are refused for all three types. The ringtone type is also
					// refused when hasTelephonyService reports no phone hardware; notification and
					// alarm sounds are still allowed.
					if (!hasTelephonyService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Start an IntentService with the selected audio file.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// The SDCard isn't mounted, so we can't write out the temp audio file.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	//************************************************************************************
	// Refresh Action
	//************************************************************************************
	private void expandPlaylist()
	{
		// Rebuilds the list from the resource arrays in the playlist manager and saves it
		// afterwards. The id and activityClassName are set exactly as in onCreate's direct build.
		Intent playlistManagerIntent = new Intent("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.action.EXPAND", null,
										getApplicationContext(), Audio567792_PlaylistManager.class);
		// This builder is given no resource arrays. The arrays travel to the manager as extras
		// below, together with the current preference modes and this class name.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio567792/playlist_1007913_841869_567792";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		// The playlist reaches the manager through setLoadedPlaylist before the service is
		// started.
		Audio567792_PlaylistManager.setLoadedPlaylist(builder.build());
		playlistManagerIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio567792_track_files);
		playlistManagerIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio567792_track_titles);
		playlistManagerIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio567792_track_descriptions);
		playlistManagerIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio567792_track_types);
		playlistManagerIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", PlaylistFile);
		playlistManagerIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		// The indicator stays expanded until PlaylistManagerReceiver collapses it on
		// PLAYLIST_EXPANDED or ERROR_EXPANDING, or onStop hides it.
		showRefreshAction();
	}

	/**
	 * Binds or rebinds the adapter to playlist, starts a new cache sync pass when the cache
	 * service is bound, restores the saved scroll position, and then uses up any autoplay request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once, with this activity as both click and context-menu
			// callback. Later calls only swap its playlist.
			recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567792));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				// Replace the playlist.
				adapter.setPlaylist(playlist);
			}
		}
		if (audioCacheService != null)
		{
			// A new task is needed each time because an AsyncTask instance can execute only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.host = Audio567792.this;
			cacheSyncTask.execute();
		}

		// Restore the list position saved in the preferences.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay plays only if the service is stopped, or paused on a different list, so a track
		// the user paused in this playlist is not restarted. For example, with autoPlayTrack 3 and
		// the service playing, nothing plays, but autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// This return skips the reset below, but autoPlayPending is already false in
					// this branch.
					return;
				}
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences decide the mode. The stored name is parsed with OFF as the default, so the
	 * playlist and service fallbacks below run only when getPrefs returns null. A stored name that
	 * matches no constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode type = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			type = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (type == null)
		{
			if (playlist != null)
			{
				type = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				type = audioService.getRepeatMode();
			}
			else
			{
				type = Playlist.RepeatMode.OFF;
			}
		}
		return type;
	}

	/**
	 * Same rules as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode type = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			type = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (type == null)
		{
			if (playlist != null)
			{
				type = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				type = audioService.getShuffleMode();
			}
			else
			{
				type = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return type;
	}

	void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Store the list position and the playback state in the preferences.
			int listIndex = 0;
			{
				// The first fully visible row is saved. When none is fully visible, NO_POSITION is
				// stored as 0 rather than -1, so refreshList never scrolls to a negative index.
				listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (listIndex == RecyclerView.NO_POSITION)
				{
					listIndex = 0;
				}
				final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				if (prefs != null)
				{
					SharedPreferences.Editor prefEditor = prefs.edit();
					if (prefEditor != null)
					{
						prefEditor.putInt("listIndex", listIndex);
						if (playlist != null)
						{
							prefEditor.putString("playerState", playlist.playerState.name());
							prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
						}
						// commit writes synchronously, so the values are stored before onPause
						// returns.
						prefEditor.commit();
					}
				}
			}
		}
	}

	//**************************************************************************************************
	// Page Name / Title / Identifier
	//**************************************************************************************************
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio567792_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	// Builds the full name for the event type triggered.
	private static String getEventName()
	{
		// Lower-casing "Audio" and appending "_event" always gives "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display strings. Any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//**************************************************************************************************
	// Activity Logic
	//**************************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the controls, wires the buttons and the list, and restores dialog and refresh
		// state from the bundle. It then either asks the manager to load an expandable playlist or
		// builds the playlist from resources straight away. If the manager is already busy, only
		// the refresh flags and the indicator are restored.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio567792_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// Passing -1, the value of View.NO_ID, leaves the inflated layout with its own id.
			musicControls.setInflatedId(-1);
			View musicView = musicControls.inflate();
			if (musicView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Create list row views and adapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without null checks from here on, so the layout must contain
		// R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1)
		{
			appLabelId = AppIdentity.getDefaultId(this);
		}

		// showingInfo is true when either the info dialog was open or a lookup was pending. In
		// that case the playlist load below uses a max age of 0.
		boolean showingInfo = false;
		if (savedInstanceState != null)
		{
			// Restore any pending track info dialog.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			// These keys must match the ones onSaveInstanceState writes, character for character.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent widgetIntent = getIntent();
		if (widgetIntent != null)
		{
			// Read on every creation, including recreation after rotation, so the same intent can
			// supply the index again.
			autoPlayTrack = widgetIntent.getIntExtra("AutoPlayTrack", -1);
			widgetIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager reports a load in progress for this screen, no new load or build starts
		// here, and the list arrives through PlaylistManagerReceiver.
		if (!Audio567792_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio567792_track_types,
					R.array.Audio567792_track_files);

			if (playlistExpandable)
			{
				// The playlist has to be loaded by the playlist manager.
				refreshActionEnabled = true;
				loadPlaylist((!showingTrackInfo && !showingInfo) ? (1000L * 60L * 60L * 24L) : 0L);
			}
			else
			{
				// Build the playlist directly from the resources.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio567792/playlist_1007913_841869_567792";
				// fromResources reads the four parallel arrays. The expander it returns is
				// configured and built in place of builder.
				Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio567792_track_files,
						R.array.Audio567792_track_titles, R.array.Audio567792_track_descriptions,
						R.array.Audio567792_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// activityClassName is the class name, the same value expandPlaylist sets.
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these. After recreation, the bundle values
				// restored above are kept.
				refreshActionEnabled = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio567792_track_types, R.array.Audio567792_track_files);
			}

			// If the manager is still expanding, the indicator is shown, or queued in
			// refreshActionPending until the menu exists.
			if (Audio567792_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Let the volume controls for this activity match the service, which will use the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable playlist, returning to the screen rereads the manager's stored status.
		// EXPANDED rebuilds from resources, SAVED reloads with the 86,400,000 ms max age, and any
		// other status does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio567792_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			// cancel(true) also interrupts the lookup's worker thread if it is running, and
			// clearing the fields stops them from being saved.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	//**************************************************************************************************
	// Option/Context Menus
	//**************************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, share is pinned to the toolbar with a fixed icon; otherwise it is removed.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshActionEnabled)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A refresh requested before the menu existed is replayed now that refreshMenuItem is
			// set.
			if (refreshActionPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, checking the submenu entries that match the stored modes.
		// SEQUENTIAL checks "off" and any other shuffle mode checks "on". ONE_TRACK and ALL_TRACKS
		// map to their entries, and OFF or anything else maps to repeat-off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When a case leaves retval false, the item goes to the superclass below.
		boolean retval = false;

		Playlist.ShuffleMode type;
		Playlist.RepeatMode mode;
		final int id = item.getItemId();
		switch (id)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
			}
			break;
			case R.id.refresh:
			{
				// The list position is saved first so that refreshList can scroll back to it after
				// the rebuild.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retval = true;
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					retval = true;
				}
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					retval = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					retval = true;
				}
			}
			break;
			case R.id.share:
			{
				String nowPlaying = "";
				// The share text is chosen in order. First, with a prepared service: the
				// now-playing title (unless it is the no-track text) plus the current item's URL.
				// Otherwise: the playlist's current item through buildNowPlayingText. As a last
				// resort: the app name in the listening-to format.
				if (audioService != null && audioService.isPrepared())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackName);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppIdentity.getAppName(this, appLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				retval = true;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				type = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(type, null);
			}
			break;
			case R.id.shuffle_mode_on:
			{
				type = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(type, null);
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					// The stop request is a startService call using the action string and class
					// the service itself supplies.
					Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
				retval = true;
			}
			break;

			default:
				break;
		}

		if (!retval)
		{
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Group ids pick the action and item ids carry the track index. With Menu.FIRST = 1 the
		// groups are 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info and 11 download
		// and play, the first of groups 11 to 19 handled in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The track-info entry is added first and only for a non-null item. The remaining
				// entries are added whenever the index is valid.
				menu.add(Menu.FIRST + 5, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony hardware, so it is not offered on devices
			// without a phone radio.
			if (ringtoneAllowed && hasTelephonyService())
			{
				menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set by onCreateItemContextMenu. -1 marks an item from
		// some other menu, which goes to the superclass. Handled groups return true even when
		// nothing was done.
		final int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		final int group = item.getGroupId();
		switch (group)
		{
			case Menu.FIRST + 5:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// showDialog(DIALOG_PROGRESS) leads to onPrepareDialog, which reads
						// pendingItem to start the lookup, so pendingItem has to be set first.
						showDialog(DIALOG_PROGRESS);
					}
				}
			}
			break;

			case Menu.FIRST:
			{
				if (ringtoneAllowed)
				{
					// Write-settings access is checked first. When it is missing, the system
					// settings screen opens, and onActivityResult resumes with the cached type and
					// index.
					if (canWriteSettings())
					{
						setSoundWithPermissionCheck(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
			}
			break;

			case Menu.FIRST + 1:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermissionCheck(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
			}
			break;

			case Menu.FIRST + 2:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setSoundWithPermissionCheck(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
			}
			break;

			case Menu.FIRST + 3:
			{
				if (!shareAllowed)
				{
					break;
				}
				Intent sendIntent = null;

				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String nowPlaying = buildNowPlayingText(audioItem);
						if (nowPlaying.length() == 0)
						{
							nowPlaying = getString(R.string.listening_to, AppIdentity.getAppName(this, appLabelId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
				{
					startActivity(sendIntent);
				}
			}
			break;

			// Builds a PendingIntent that asks AudioService to play this index of this playlist.
			// It carries a second PendingIntent that reloads PlaylistFile through the manager. The
			// pair is passed to the download as its autoplay intent.
			case 11:
			{
				// Download the track and play it when the download is done.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each download gets a fresh request code. PendingIntents that differ only
						// in extras would otherwise resolve to the same one and carry stale track
						// data.
						int requestCode = IdGenerator.next();
						Playlist serviceList = playlist;
						String title = audioItem.title;

						Intent serviceIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY",
										null,
										this,
										AudioService.class);
						serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
						if (serviceList != null)
						{
							serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", serviceList.id);
						}
						serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX",
								Audio567792_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
						}
						Intent playlistIntent = Audio567792_PlaylistManager.createLoadIntent(this, PlaylistFile);
						serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

						PendingIntent pendingService =
								PendingIntent.getService(this,
										requestCode,
										serviceIntent,
										0);
						// If no PendingIntent could be created, the handler shows a toast and
						// returns without starting a download.
						if (pendingService == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly. Otherwise a DOWNLOAD intent
						// starts the service with the same URI and autoplay data.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false, true, pendingService);
						}
						else
						{
							Intent cacheIntent = new Intent(
									"com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", pendingService);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;

			// Download without playing, through the same two routes as group 11 but with autoplay
			// false and no PendingIntent.
			case 12:
			{
				// Download the track only.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent(
									"com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			}
			break;

			case 13:
			{
				// This group only queues the download, and does so only while the cache service is
				// bound.
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.queueDownload(audioItem.uri);
					}
				}
			}
			break;

			// Both groups play the row exactly as a tap does.
			case 14:
			case 15:
			{
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 16:
			{
				// Pause and stop (group 17) act only when the row is the current track of the list
				// the service is playing. Any other row is ignored.
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 17:
			{
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 18:
			{
				// Rewind the track to the start.
				if (audioService != null && playlist != null)
				{
					// When the row is the service's current track, playback seeks to 0 and the
					// stored progress is reset. For any other row only the stored progress is
					// reset, which needs the cache service. Rows are redrawn only if something
					// changed.
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19:
			{
				// Delete the cached file.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent cancelIntent = new Intent(
									"com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cancelIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
							startService(cancelIntent);
						}
					}
				}
			}
			break;

			// Any group not handled above goes to the superclass, and its return value is used.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	//**************************************************************************************************
	// Dialog Management
	//**************************************************************************************************
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time a managed dialog is shown. For the info dialog it copies the track-info
		// fields into the inflated view. For the progress dialog it starts the metadata lookup for
		// pendingItem.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Once OK or cancel has cleared showingTrackInfo, re-showing the dialog leaves the
			// previous contents unchanged.
			if (!showingTrackInfo)
			{
				return;
			}

			if (trackInfoView == null)
			{
				return;
			}

			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				{
					titleView.setText(trackInfoTitle);
				}
				else
				{
					titleView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Each optional field is a heading, a divider line and a text view. The three are
			// shown together only when the text is non-empty and hidden together otherwise. The
			// same pattern repeats for album, year, the listener block and the description.
			View cachedFieldHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View cachedFieldLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView cachedFieldTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setText(trackInfoArtist);
					cachedFieldTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.GONE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.GONE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setVisibility(View.GONE);
				}
			}

			cachedFieldHeadingView = trackInfoView.findViewById(R.id.album_heading);
			cachedFieldLineView = trackInfoView.findViewById(R.id.album_line);
			cachedFieldTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setText(trackInfoAlbum);
					cachedFieldTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.GONE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.GONE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setVisibility(View.GONE);
				}
			}

			cachedFieldHeadingView = trackInfoView.findViewById(R.id.year_heading);
			cachedFieldLineView = trackInfoView.findViewById(R.id.year_line);
			cachedFieldTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setText(trackInfoYear);
					cachedFieldTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.GONE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.GONE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setVisibility(View.GONE);
				}
			}

			cachedFieldHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			cachedFieldLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			cachedFieldTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setText(trackInfoShoutcast);
					cachedFieldTextView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.GONE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.GONE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setVisibility(View.GONE);
				}
			}

			cachedFieldHeadingView = trackInfoView.findViewById(R.id.description_heading);
			cachedFieldLineView = trackInfoView.findViewById(R.id.description_line);
			cachedFieldTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.VISIBLE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setText(trackInfoDescription);
					cachedFieldTextView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so that it runs after the new text has been laid
						// out. Scrolling before layout would clamp the offset to the old content
						// height.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (cachedFieldHeadingView != null)
				{
					cachedFieldHeadingView.setVisibility(View.GONE);
				}
				if (cachedFieldLineView != null)
				{
					cachedFieldLineView.setVisibility(View.GONE);
				}
				if (cachedFieldTextView != null)
				{
					cachedFieldTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// The progress dialog starts the fetch itself. With no pending item, it is removed on
			// a later pass of the message loop, and the lookup is told as failed.
			final AudioItem item = pendingItem;
			// With no pending item, Audio567792ToastRunnable is posted instead of starting a
			// lookup.
			if (item != null)
			{
				// Live streams are looked up only when their URI differs from lastBadHtml. A
				// known-bad URI goes straight to the dialog with an empty result.
				if (item.type.isLiveStream())
				{
					// Query the stream metadata unless this address already failed.
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						// Downloads runs the lookup on the stream URI. Its callback carries this
						// activity and the item, so the result can be matched to the track.
						Downloads task = new Downloads(new Audio567792TrackLookupCallback(this, item));
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfoDialog(item, AudioResult.empty());
					}
				}
				else
				{
					// We're an asset or a local media file, so read the metadata.
					pendingItem = item;
					LoadListener listener = new Audio567792TrackInfoListener(this, item);

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						pendingTask = task;
						try
						{
							String name = item.uri;
							// Asset names get the playlist folder as a prefix when the folder is
							// non-empty. For example, folder "audio" and uri "a.mp3" open
							// "audio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								name = playlist.folder + "/" + name;
							}
							AssetFileDescriptor afd = getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// When opening the asset fails, the pending pair is cleared before the
							// failure runnable is posted, so the saved state no longer lists a
							// lookup.
							pendingTask = null;
							pendingItem = null;

							// Make it all happen on the UI thread.
							if (handler != null)
							{
								handler.post(new Audio567792TrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Anything that is neither a live stream nor an asset is read as a file
						// path through FileMetadataTask.
						FileMetadataTask task = new FileMetadataTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// Make it all happen on the UI thread.
				if (handler != null)
				{
					handler.post(new Audio567792ToastRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id until removeDialog drops it. The info layout is inflated here and
		// kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dlg, int which)
							{
								// OK and cancel both clear showingTrackInfo, so
								// onSaveInstanceState records the dialog as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dlg)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_PROGRESS:
			{
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);
				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the spinner cancels the lookup and removes the dialog, so the
						// next showDialog builds and prepares a new one. With no task pending, the
						// dialog is not removed here.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return trackInfoDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	//**************************************************************************************************
	// Persistence
	//**************************************************************************************************
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the async info item.
		if (pendingItem != null)
		{
			// pendingItem is stored as a Parcelable. onCreate treats its presence as an info
			// dialog in progress.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save the informational dialog state.
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// TrackInfoScrollY is written only while the info dialog is open and its view exists.
		// Otherwise onCreate reads the default of 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
		outState.putBoolean("NeedRefreshAction", refreshActionEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private SharedPreferences getPrefs()
	{
		// A named preference file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
		// activity's own getPreferences file, which holds the list position.
		return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", MODE_PRIVATE);
	}

	//**************************************************************************************************
	// Event Handlers
	//**************************************************************************************************
	@Override
	protected void onStart()
	{
		// Reads the player type, binds the audio service (guarded by serviceBinding) and the cache
		// service, and registers the three receivers only if they are not already registered. It
		// then refreshes the controls.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 0, and BIND_AUTO_CREATE creates the service if it
		// is not running. The result arrives in serviceConnection.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// Bind to the service so we can access it.
			Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START",
						null, this, AudioService.class);
			intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service has no in-progress flag, so a second onStart before the first bind
		// completes could bind it again.
		if (!cacheBound)
		{
			bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver to respond to broadcasts from the service.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create the receiver to respond to broadcasts from the playlist manager.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// At this point the bind has usually not completed, so the controls show "no track".
		// onServiceConnected calls refreshPlaybackUi again once the service exists.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save the list position here (in case we stop) and the playback state.
		saveListPosition();
		// Any resume that follows counts as a normal one rather than a configuration change.
		retainingConfig = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager reports it is already saving.
		if (playlistExpandable && !Audio567792_PlaylistManager.isSaving(this))
		{
			savePlaylistState();
		}

		// The sync pass is cancelled before the cache service is unbound, so the worker stops
		// reading the service at the next track.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title and seek bar views are dropped. setTrackTitle, resetProgress and
		// refreshPlaybackUi look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	//************************************************************************************
	// Public Methods
	//************************************************************************************
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as a no-position value from the adapter, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		if (id == R.id.play)
		{
			// Play hands the current playlist to the service and starts at the playlist's current
			// index, or 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
									this, audioService.getClass());
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// Let the service move the track if it is playing our playlist.
			if (isPlayingOurPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
									this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// When the service is not on this list, only the local current index moves and the
				// rows are redrawn. Nothing starts playing. Next below works the same way.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingOurPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
									this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes, and a toast names the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
				}
				break;

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
				}
				break;

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
				}
				break;

				default:
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void setTrackTitle(final String title)
	{
		// statusText is updated even when the view is missing, so the value is saved in the
		// instance state and the no-track comparisons still work.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Sets the specified text as the elapsed time indicator.
	 * @param text The time text to set as the elapsed time indicator.
	 */
	private void setElapsedTime(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the specified text as the total time duration indicator.
	 * @param text The time text to set as the total time duration indicator.
	 */
	private void setTotalTime(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void resetProgress()
	{
		// The seek bar is looked up on demand because onStop nulls the cached reference.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setElapsedTime("0:00");
	}

	private void playTrackAt(final int position)
	{
		// Sets the local current index and then starts the service on this list at that index. The
		// item comes from the adapter, so an index outside the adapter, a missing adapter item or
		// a missing service plays nothing beyond moving the index.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// recyclerView is dereferenced without a check, which is safe because onCreate assigns it
		// before any play request can arrive.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// Pass this through to the service.
			Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", position);
			startService(intent);

			// Make sure we're reset.
			trackTitleView = null;
			// If the service is unbound, the play intent is also used to bind it, and the UI
			// refresh waits for onServiceConnected. Clearing trackTitleView above makes
			// refreshPlaybackUi rewrite the title from the service's now-playing text.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void refreshPlaybackUi()
	{
		// Retain the progress bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// Without a seek bar, nothing is updated.
		if (seekBar != null)
		{
			// When no service is bound or the service is on another list, the controls are reset
			// to zero, "0:00" and "no track", and any blinking stops.
			if (audioService == null || !isPlayingOurPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setElapsedTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				// Only a prepared service has a meaningful duration and position. An unprepared
				// one gets an enabled bar at 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when nothing useful is shown: no
					// cached view, no status text, or the no-track placeholder.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the progress bar.
					int time = audioService.getCurrentPosition();
					if (time != -1)
					{
						seekBar.setProgress(time);
						setElapsedTime(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(0);
						setElapsedTime("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Progress polling starts only while playing. progressRunnable then keeps
					// re-posting itself until playback stops.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A new listener replaces the old one on every refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar bar, final int progress, boolean fromUser)
						{
							// User drags seek the service only when it is on this list, but the
							// elapsed-time label follows the drag either way.
							if (fromUser && audioService != null)
							{
								if (isPlayingOurPlaylist())
								{
									audioService.seekTo(progress);
								}
								// Update the indicator.
								setElapsedTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar bar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar bar)
						{
						}
					});

				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayButtons(boolean playing)
	{
		// The pause button shows only when the service is playing this list. Exactly one of the
		// two buttons is visible at any time.
		final boolean showPause = playing && isPlayingOurPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	void showRefreshAction()
	{
		// Expands the refresh item's action view if the menu exists. Otherwise the request is
		// recorded for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshActionPending = false;
		}
		else
		{
			refreshActionPending = true;
		}
	}

	private void hideRefreshAction()
	{
		// The pending flag is cleared even without a menu, so an indicator hidden before the menu
		// exists is not shown later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshActionPending = false;
	}

	private void applyThemeColors(int themeColor)
	{
		// -1 means the colour comes from the toolbar theme's text colour. If no toolbar_theme
		// attribute resolves, activeIconColor keeps its previous value.
		if (themeColor == -1)
		{
			final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				activeIconColor = themeColor;
			}
		}
		else
		{
			activeIconColor = themeColor;
		}

		// The inactive colour starts equal to the active one and becomes the theme's secondary
		// text colour when the theme resolves. Shuffle and repeat start inactive, and their update
		// methods switch them per mode.
		inactiveIconColor = activeIconColor;
		final int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeIconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeIconColor);
		}
	}

	//************************************************************************************
	// Ringtone Support Methods
	//************************************************************************************
	@Override
	public void onRequestPermissionsResult(int requestCode,
											String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types sent by setSoundWithPermissionCheck. A grant
		// continues with the cached track index, and a denial does nothing further.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3:
			{
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The pending pair is cleared after every result, granted or denied, once the ringtone
		// service call has used it.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	private boolean isPlayingOurPlaylist()
	{
		// True only when a service is bound, this screen has a playlist, and the two lists match.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	//*********************************************************************************************
	// Message Overrides
	//*********************************************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the write-settings screen, the result code is ignored and canWriteSettings is
		// checked again. If access is now allowed, the storage-permission step runs for the cached
		// sound; otherwise the pair is forgotten.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
					{
						setSoundWithPermissionCheck(pendingPermissionType, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
			break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//*********************************************************************************************
	// Utility
	//*********************************************************************************************
	private String buildNowPlayingText(AudioItem item)
	{
		// The result is always wrapped in the listening-to format, even when it is empty. A null
		// item therefore still yields non-empty text.
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// Album, artist and year are joined in that order inside parentheses, skipping
				// empty ones. For example, title "Song" with only artist "B" gives "Song (B)", and
				// album "A" with artist "B" gives "Song (A, B)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ')';
				}
				// The item's URI is appended after a space when hasUrl reports one.
				if (item.hasUrl())
				{
					if (title.length() > 0)
					{
						title += ' ';
					}
					title += item.uri;
				}
				nowPlaying = title;
			}
			else
			{
				// An item with no title falls back to its URI, and with neither the inner text
				// stays empty.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	private boolean isCachedFileAvailable(String filePath)
	{
		// True only with the cache service bound and a non-empty stored name whose resolved path
		// exists on disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0 &&
				new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private boolean isNewBadHtml(String uri)
	{
		// False for null and for the URI equal to lastBadHtml. While lastBadHtml is null, every
		// non-null URI counts as new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Hands the new playlist to the service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newList)
	{
		// Both callers assign playlist = newList before calling, so the matches check below
		// compares the service's list with the new list itself. Nothing happens when audioService
		// or newList is null.
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.checkConsistency();
				// When the service already holds this very instance, the index search is skipped
				// and only the player state and the service reference are refreshed.
				if (serviceList != newList)
				{
					if (!serviceList.matches(newList))
					{
						return;
					}
					// The service's index is trusted only if it still points at the item the
					// service reports. Otherwise the item is found in the new list by indexOf,
					// then by URI. For example, if the item now sits at index 2, the new list's
					// current index becomes 2.
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null)
						{
							trackIndex = newList.indexOf(serviceItem);
							if (trackIndex == -1)
							{
								trackIndex = newList.indexOfUri(serviceItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or one outside the list leaves the new list's own current
					// index unchanged.
					if (newList.isValidIndex(trackIndex))
					{
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list records the service's playback state, which saveListPosition later
				// stores as playerState.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	private void savePlaylistState()
	{
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567792.PlaylistManager.action.SAVE", null,
						this, Audio567792_PlaylistManager.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", PlaylistFile);
		// The manager reads the list set through setLoadedPlaylist, so this must come before
		// startService.
		Audio567792_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIcons()
	{
		// Both icons follow the preference-backed modes rather than the playlist fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void setRepeatMode(Playlist.RepeatMode type, String toastMessage)
	{
		// The mode goes to the service, the local list, the icon and the preferences.
		// getRepeatMode reads preferences first, so the commit is what makes the choice last.
		if (audioService != null)
		{
			audioService.setRepeatMode(type);
		}

		if (playlist != null)
		{
			playlist.repeatMode = type;
		}
		updateRepeatIcon(type);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", type.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode type)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			// OFF uses the plain icon in the inactive colour, ONE_TRACK the repeat-one icon in the
			// active colour, and ALL_TRACKS the plain icon in the active colour, set by the final
			// setColorFilter below.
			switch (type)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
            }
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode type, String toastMessage)
	{
		// Turning shuffle on reshuffles the local list. Turning it off only changes the mode
		// field.
		if (playlist != null)
		{
			playlist.shuffleMode = type;
			if (type == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's own list is updated too. It is reshuffled only when there is no local list
		// or hasSameOrder reports a different order.
		Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = type;
			if (type == Playlist.ShuffleMode.SHUFFLE)
			{
				// Skipped when hasSameOrder reports the service list already in the local list's
				// order.
				if (playlist == null || !serviceList.hasSameOrder(playlist))
				{
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(type);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", type.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode type)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color;
			// SHUFFLE keeps whatever drawable is showing and only switches it to the active
			// colour.
			switch (type)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				case SHUFFLE:
					color = activeIconColor;
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
            }
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns true if the device has telephony, or if that can't be determined.
	 */
	private boolean hasTelephonyService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated mode changes replace the text instead of
			// queuing several toasts.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startTimeBlink()
	{
		// Does nothing if the timer is missing. The tick runnable itself skips work until
		// currentTimeView has been looked up.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	void stopTimeBlink()
	{
		// Nothing happens until currentTimeView has been looked up. Otherwise the timer stops and
		// the time is made visible, because a blink can end on the invisible phase.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void requestWriteSettingsPermission(int type, int index)
	{
		// Cache this so that we can proceed later.
		pendingPermissionType = type;
		pendingPermissionTrack = index;

		// OK opens the system write-settings screen, and its result arrives in onActivityResult as
		// REQUEST_WRITE_SETTINGS. Cancel, back or any other button forgets the pending pair.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
						break;

						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI makes the settings screen open on this
							// application's entry.
							intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
						break;

						default:
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override public void onCancel(DialogInterface dialog)
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
		);
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// OK and Cancel share one listener, which tells them apart by the which argument:
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	//**************************************************************************************************
	// Miscellaneous
	//**************************************************************************************************
	private boolean canWriteSettings()
	{
		boolean result = true;
		// Below API 23 (VERSION_CODES.M) there is no runtime write-settings check, so the result
		// stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar colour is available, and the controls background is then left alone.
		// The text colour is applied either way, and a -1 text colour makes applyThemeColors fall
		// back to the theme.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	//**************************************************************************************************
	// Ad Listener Methods
	//**************************************************************************************************
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad again into the same container that onCreate used.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
