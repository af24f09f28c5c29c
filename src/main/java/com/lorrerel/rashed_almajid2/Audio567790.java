package com.lorrerel.rashed_almajid2;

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

public class Audio567790
		extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Returned as the analytics activity type and lower-cased into the analytics event name, so
	 * getAnalyticsEvent yields "audio_event".
	 */
	private final static String activityName = "Audio";

	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this activity, created once by the static
	 * initializer below; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker;
	static
	{
		parentChecker = new AndromoActivity.ParentReachabilityChecker();
	}

	/**
	 * -1 means no accent chosen yet; onCreate replaces it with AppIdentity.getDefaultId, and the
	 * value is then passed to AppIdentity.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	/**
	 * Holds the toolbar's vibrant swatch color once onToolbarSwatchReady reports one other than
	 * -1; it is painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state so the title survives
	 * recreation, and several paths compare it with the no_track string before overwriting it.
	 */
	private String statusText;

	// transitory state saved and restored
	private int pendingPermissionCode = -1;
	/**
	 * Together with pendingPermissionCode this remembers which sound menu group (1 to 3) and which
	 * playlist index are waiting on the write-settings screen or the storage permission prompt; -1
	 * in both means nothing is waiting, and each finishing or cancelling path resets both.
	 */
	private int pendingPermissionArg  = -1;

	// preferences
	private PlayerType playbackMode = PlayerType.STREAM;

	// playlist
	private Playlist playlist;

	/**
	 * Created on first use by showToast and then reused, so a new message replaces the text of the
	 * existing toast instead of queuing another one.
	 */
	private Toast toast = null;

	/**
	 * Colors for active controls; applyTheme overwrites this with a toolbar-theme text color or
	 * the reported title color before it is used for tinting.
	 */
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * Color for inactive indicators (shuffle off, repeat off); applyTheme derives it from
	 * highlightColor through the toolbar theme's secondary text color.
	 */
	private int dimColor = 0xDFFFFFFF;

	/**
	 * Obtained from the binder in onServiceConnected and dropped in onDestroy; almost every
	 * playback action checks it for null first, so before binding completes those actions do
	 * nothing.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is raised as soon as bindService is called and cleared in onStop, so onStart
	 * does not issue a second bind while the first connection is still pending.
	 */
	private boolean serviceBound = false, serviceBinding = false;

	private boolean retainingConfig;
	// auto-play new item
	private int autoPlayTrack = -1;
	/**
	 * autoPlayPending asks for track 0 to start once both the service and the playlist are ready;
	 * the autoPlayTrack index from the intent extra takes precedence, and each is consumed once.
	 */
	private boolean autoPlayPending;

	// checkbox controls
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected will act on.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean shareMenuVisible = true;

	/**
	 * Flipped by each blink tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity;
	 * track info work is posted here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	// player controls
	private SeekBar seekBar;
	/**
	 * The three text views below are looked up lazily by setCurrentTime, setTotalTime and
	 * setTrackTitle the first time each is needed.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	/**
	 * updatePlayPauseButtons keeps exactly one of these two visible: pause while our list is
	 * playing, play otherwise.
	 */
	private ImageButton pauseButton;

	// detail ui
	private MenuItem refreshMenuItem;
	// track info dialog
	boolean showingTrackInfo;
	/**
	 * Filled by showTrackInfo and read by onPrepareDialog when dialog 2 is shown; all six are
	 * saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog does nothing for that dialog while
	 * it is null.
	 */
	private View trackInfoView;
	/**
	 * The running metadata or page task; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	AudioInfoTask trackInfoTask;
	/**
	 * The item whose info is being looked up; it is parcelled into the instance state so a
	 * recreated activity can reopen the lookup, and onCreate reloads the playlist at once when it
	 * is present.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared by isNewHtml with a live stream's URI before a page download starts for it;
	 * volatile because it may be read and written from different threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog's description, restored through a posted scrollTo after the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;

	// playlist expander
	private boolean playlistExpandable;
	/**
	 * Found in onCreate and dereferenced without null checks by playTrack, onClick, bindPlaybackUi
	 * and the receivers, so the layout must contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the playlist comes from the expandable manager path; it decides whether the
	 * refresh menu item is kept and animated.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;

	// audio cache
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheConnectionHolder;
	/**
	 * Raised on cache connection; onStop unbinds only while it is true and then lowers it, and
	 * onStart binds again only while it is false.
	 */
	private boolean cacheServiceBound;

	// cache sync
	private CacheSyncTask cacheSyncTask;

	/**
	 * Receivers below are registered on this manager in onStart and unregistered and nulled in
	 * onStop; a null field means not registered.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Connection to AudioService; on connect it reconciles the activity's playlist with the
	 * service's, then performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void  onServiceConnected(ComponentName  name, IBinder  binder)
		{
			// The service is reached through a reference held by the binder, so the result can be
			// null and later steps check for that.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Drawn first so the seek bar, times and title reflect whatever the service is already
			// doing.
			bindPlaybackUi();

			// If the service is paused on this list, the current-time label starts blinking as it
			// does after a live pause.
			if (audioService != null && isPlayingCurrent() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// adopt the service's copy of our playlist
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track index from the launching intent wins over the generic pending
				// flag; both are cleared after use so a reconnect does not replay.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn here because getShuffleMode and getRepeatMode may fall back
			// to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void  onServiceDisconnected(ComponentName  name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; each connect points the service at the shared cache file
	 * and starts a fresh CacheSyncTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void  onServiceConnected(ComponentName  name, IBinder  binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// The shared cache is selected before mergeAndDelete is called on the
			// activity-specific file; the sync task runs only after both, against the selected
			// cache.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio567790_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio567790.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void  onServiceDisconnected(ComponentName  name)
		{
			cacheServiceBound = false;
			cacheConnectionHolder = null;
		}
	};

	// blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void  run()
		{
			// The time view is looked up lazily, so ticks before the first setCurrentTime do
			// nothing.
			if (currentTimeView == null)
				return;

			// Each tick shows the label if the previous tick hid it and hides it otherwise.
			if (blinkVisible)
				currentTimeView.setVisibility(View.VISIBLE);
			else
				currentTimeView.setVisibility(View.INVISIBLE);

			blinkVisible = !blinkVisible;
		}
	});


	/**
	 * Background pass that reconciles every playlist item's cache record with the files on disk
	 * and with the service's playback state; it returns a Boolean telling whether any record
	 * changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask
			extends AsyncTask<Object, Object, Object>
	{
		Audio567790 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Snapshot used only for the null check; the loops below read activity.playlist again
			// each time.
			Playlist playlist = activity.playlist;
			boolean rc = false;

			if (playlist != null && activity.audioCacheService != null)
			{
				// keepDownloads controls whether downloaded files are trusted at all; autoDownload
				// controls whether queued items are resubmitted.
				boolean keepDownloads = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With a service bound, records are also reconciled against what is playing; the
				// else branch below only reconciles download flags.
				if (activity.audioService != null)
				{
					boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used so that no
					// playlist item is treated as the current track.
					AudioItem currentItem = playingCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean isCurrentTrack = item.matches(currentItem);

						if (activity.audioCacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							// A record flagged as downloaded is cleared when caching is off or its
							// file name is missing or the file no longer exists; for example,
							// keepDownloads false with downloaded true sets the flag to false and
							// marks a change.
							if (cacheItem.downloaded)
							{
								if (!keepDownloads ||
									activity.audioCacheService == null ||
									cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
									!(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
									rc = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (keepDownloads &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								rc = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items are resubmitted only when auto-download is on and the
							// item is downloadable and not a live stream.
							if (autoDownload && (state == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.queueDownload(item.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								if (!playingCurrent ||
										!isCurrentTrack)
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									rc = true;
								}
							}
						}

						// The current track's record mirrors the service: playing gives STREAMING
						// or PLAYING depending on isStreaming, paused gives PAUSED, and any other
						// state leaves the record unchanged.
						if (playingCurrent)
							if (isCurrentTrack)
							{
								CacheItem.CacheState state = null;
								if (activity.audioService.isPlaying())
									state = activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								else if (activity.audioService.isPaused())
									state = CacheItem.CacheState.PAUSED;
								if (state != null)
								{
									activity.audioCacheService.setStatus(fromUri, state);
									rc = true;
								}
							}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;

						if (activity.audioCacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.downloaded)
							{
								if (!keepDownloads ||
										activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(fromUri, false);
								}
								else
									continue;
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (keepDownloads &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										(new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists())
								{
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
							}
							else
								continue;

							rc = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed because the task's result type is Object; onPostExecute unboxes it.
			return new Boolean(rc);
		}

		@Override
		protected final void  onCancelled()
		{
		}

		@Override
		protected final void  onPostExecute(
				Object  result)
		{
			Boolean flag = (Boolean)result;
			boolean rc = flag.booleanValue();

			// A cancelled task or one that changed nothing leaves the list alone; a missing
			// adapter is tolerated.
			if (!isCancelled() && rc && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}


	// PlaylistAdapter.ItemClickListener
	@Override
	public final void  onItemClick(
			final int  index)
	{
		// Negative indexes, such as a position the adapter no longer holds, are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}


	// PlaylistAdapter.ContextMenuCreator
	@Override
	public final void  onCreateItemContextMenu(
			ContextMenu  menu,
			int  listIndex)
	{
		// Each entry uses its group id as the action code and the playlist index as its item id;
		// onContextItemSelected reads both back. Nothing is added for an invalid index.
		if (playlist == null || !playlist.isValidIndex(listIndex))
			return;

		AudioItem item = playlist.getItem(listIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info (group 6) is offered only when the row's item exists.
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs telephony as judged by hasTelephony, which counts a missing
		// telephony service as present.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
	}


	@Override
	protected String  getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio567790_activity_title);
	}


	@Override
	protected String  getActivityTypeForAnalytics()
	{
		return activityName;
	}


	@Override
	protected boolean  getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	public String[]  getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean  isDetailActivity()
	{
		return false;
	}


	/**
	 * Reachability is judged by the shared static checker against the "material" parent.
	 */
	@Override
	protected boolean  isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean  isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected void onActivityResult(
			int requestCode, int  resultCode,
			Intent data)
	{
		// returning from the write settings screen
		if (requestCode == 50)
		{
			if (!canWriteSettings())
			{
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
			else if (pendingPermissionCode != -1 &&
					pendingPermissionArg != -1)
			{
				requestSoundPermissionAndSet(pendingPermissionCode, pendingPermissionArg);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


    @Override
    public void onBackPressed()
    {
	    super.onBackPressed();
    }


	@Override
	public void  onClick(View view)
	{
		// Click ids are compared one by one; each branch returns, and clicks on any other view
		// fall through with no effect.
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands our list to the service, resets retries and sends the play action
				// with the list's current index (0 without a list) and player type 0.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
			return;
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			return;
		}
		else if (id == R.id.prev)
		{
			// While the service plays our list it moves tracks itself; otherwise only the local
			// current index moves and the rows are redrawn, without starting playback.
			if (isPlayingCurrent())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrent())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, persisting the choice and showing a
			// short tip.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			return;
		}
		else if (id == R.id.indicator_repeat)
		{
			final Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// tip.
			switch (mode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			return;
		}

	}


	@Override
	public boolean  onContextItemSelected(
			MenuItem  item)
	{
		// The item id carries the playlist index; -1 marks an item not built with one, which is
		// left to the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		switch (groupId)
		{
		// For the sound groups the write-settings permission comes first: if already allowed the
		// storage step runs now, otherwise a confirm dialog leads to the system settings screen
		// and onActivityResult resumes the chain.
		case 1:	// ringtone
			if (!ringtoneEnabled)
				break;
			else if (canWriteSettings())
				requestSoundPermissionAndSet(1, index);
			else
				requestWriteSettingsPermission(1, index);
			break;
		case 2:	// notification sound
			if (!notificationEnabled)
				break;
			else if (canWriteSettings())
				requestSoundPermissionAndSet(2, index);
			else
				requestWriteSettingsPermission(2, index);
			break;
		case 3:	// alarm sound
			if (!alarmEnabled)
				break;
			else if (canWriteSettings())
				requestSoundPermissionAndSet(3, index);
			else
				requestWriteSettingsPermission(3, index);
			break;
		case 4:	// share
			{
				if (!shareEnabled)
					break;

				int stringId = 0;
				Intent intent = null;

				// Share builds a plain-text send intent from describeItem, falling back to the
				// app-name message; a missing list or item shows an error toast instead.
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						String msg = describeItem(selectedItem);
						if (msg.length() == 0)
						{
							msg = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, msg);
					}
					else
					{
						stringId = R.string.error_could_not_get_selected_item;
					}
				}
				else
				{
					stringId = R.string.error_no_playlist;
				}

				if (stringId != 0)
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();

				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6:	// track info
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					// lock in item for metadata task
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}
			break;
		case 11:	// download and play
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);

				if (selectedItem != null && selectedItem.isDownloadable() &&
						!selectedItem.type.isLiveStream())
				{
					// A fresh request code keeps this PendingIntent distinct from earlier ones,
					// since PendingIntents that differ only in extras would otherwise be treated
					// as the same.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;

					// played by the audio service once the download completes
					Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null,
							this, AudioService.class);

					intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", currentPlaylist.id);
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX",
							Audio567790_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
						intent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
					Intent intent2 = Audio567790_PlaylistManager.buildLoadIntent(this, "Audio567790_playlist.json");
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), intent2, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

					// A null PendingIntent ends the action with an error toast while still
					// reporting the menu item as handled.
					if (pendingIntent == null)
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service bound the download is requested directly; otherwise
					// the service is started with a DOWNLOAD intent carrying the same URI,
					// auto-play flag and play PendingIntent.
					if (audioCacheService != null)
					{
						audioCacheService.download(selectedItem.uri,
								false, true, pendingIntent);
					}
					else
					{
						Intent intent3 = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent3.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", selectedItem.uri);
						intent3.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
						intent3.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent3);
					}

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:	// download
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isDownloadable() &&
						!selectedItem.type.isLiveStream())
				{
					// A bound cache service queues the download directly; otherwise a DOWNLOAD
					// intent with auto-play off is sent instead.
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(selectedItem.uri);
						break;
					}

					Intent intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", selectedItem.uri);
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			break;
		case 13:	// cancel download
			// Cancelling needs the bound cache service; without it this group does nothing.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
					audioCacheService.cancelDownload(selectedItem.uri);
			}
			break;
		// Groups 14 and 15 both start the chosen track.
		case 14:
		case 15:	// play
			playTrack(index);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		case 16:	// pause
			// Pause and stop apply only when the row is the current track of the list the service
			// is playing; otherwise nothing is sent.
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:	// stop
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
			{
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:	// restart from the beginning
			if (audioService != null && playlist != null)
			{
				// Restart seeks the playing track to 0 and clears its saved progress; for any
				// other row only the saved progress is cleared, which needs the cache service. The
				// rows are redrawn only if one of these ran.
				boolean changed = false;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setProgress2(playlist.getUri(index), 0);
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
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:	// delete cached file
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					// Deletion goes straight to the bound cache service, or through a DELETE
					// intent when it is not bound.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(selectedItem.uri);
						break;
					}

					Intent intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", selectedItem.uri);
					startService(intent);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Audio567790_activity_title);

	    // The controls stub is inflated with NO_ID as its inflated id, so the inflated view keeps
	    // its own id instead of taking the stub's.
	    ViewStub stubPlay = (ViewStub)findViewById(R.id.music_controls);
	    if (stubPlay != null)
	    {
		    stubPlay.setLayoutResource(R.layout.music_controls);
		    stubPlay.setInflatedId(View.NO_ID);
		    View view = stubPlay.inflate();
		    if (view == null)
			    stubPlay.setVisibility(View.GONE);
	    }

	    // Play and pause may already be cached from an earlier lookup; the other buttons are wired
	    // without caching.
	    if (playButton == null)
		    playButton = (ImageButton)findViewById(R.id.play);
	    if (playButton != null)
		    playButton.setOnClickListener(this);
	    if (pauseButton == null)
		    pauseButton = (ImageButton)findViewById(R.id.pause);
	    if (pauseButton != null)
		    pauseButton.setOnClickListener(this);
	    ImageButton button = (ImageButton)findViewById(R.id.prev);
	    if (button != null)
		    button.setOnClickListener(this);
	    button = (ImageButton)findViewById(R.id.next);
	    if (button != null)
		    button.setOnClickListener(this);
	    button = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if (button != null)
		    button.setOnClickListener(this);
	    button = (ImageButton)findViewById(R.id.indicator_repeat);
	    if (button != null)
		    button.setOnClickListener(this);

		// list
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);

	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // Only the first creation picks the default accent; -1 is the not-set marker.
	    if (accentColor == -1)
	    	accentColor = AppIdentity.getDefaultId(this);

	    // Records whether a track info lookup was in progress, which makes the playlist reload
	    // below start immediately.
	    boolean haveTrackInfoTask = false;

	    // restore saved state
	    if (savedInstanceState != null)
	    {
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    // Keys here must match those written in onSaveInstanceState, including the
		    // "LastBad7Html" spelling.
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		    if (pendingTrackItem != null)
			    haveTrackInfoTask = true;
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null)
		    	setTrackTitle(statusText);

		    // Restored so a spinner requested before recreation restarts once the menu exists.
		    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

	    Intent intent = getIntent();
	    if (intent != null)
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    autoPlayPending = false;

	    // When the manager is idle the list is either loaded through it (expandable) or built here
	    // from resource arrays; when it is busy, its broadcast will deliver the list later.
	    if (!Audio567790_PlaylistManager.isLoadingOrExpanding(this))
	    {
		    playlistExpandable = Playlist.isExpandable(
				    this, R.array.Audio567790_track_types,
				    R.array.Audio567790_track_files);
		    if (playlistExpandable)
		    {
			    // Load with a maximum age of one day (86,400,000 ms), or 0 when a track info
			    // dialog is being restored.
			    needRefreshAction = true;

			    // reload at once when restoring a track info dialog
			    startPlaylistLoad((showingTrackInfo || haveTrackInfoTask) ? 0L : 86400000L);
		    }
		    else
		    {
			    // The same playlist id string is used by expandPlaylist, and the persisted shuffle
			    // and repeat modes are copied in before build.
			    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			    builder.id = "Audio567790/playlist_1007913_841869_567790";
			    Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio567790_track_files,
					    R.array.Audio567790_track_titles, R.array.Audio567790_track_descriptions,
					    R.array.Audio567790_track_types);
			    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
			    expander.shuffleMode = getShuffleMode();
			    expander.repeatMode = getRepeatMode();
			    expander.activityClassName = getClass().getName();
			    playlist = expander.build();

			    refreshList();
		    }
	    }
	    else
	    {
		    // On a fresh start while the manager is busy, expandability is still worked out so the
		    // refresh action appears; on recreation the restored values are kept.
		    if (savedInstanceState == null)
		    {
			    playlistExpandable = Playlist.isExpandable(this,
					    R.array.Audio567790_track_types, R.array.Audio567790_track_files);
			    needRefreshAction = playlistExpandable;
		    }
		    if (Audio567790_PlaylistManager.isLoadingOrExpanding(this))
			    startRefreshAnimation();
	    }

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display display = windowManager.getDefaultDisplay();
	    if (display != null)
	    	displayRotation = display.getRotation();

	    // -1 tells applyTheme to take the highlight color from the toolbar theme.
	    applyTheme(-1);
    }


    @Override
    protected Dialog  onCreateDialog(
    		int  id)
    {
	    // Managed dialogs: each id is created once here and reused by showDialog until
	    // removeDialog; onPrepareDialog refreshes the content on every show.
	    Dialog dialog = null;

	    switch (id)
	    {
	    case 2:	// track info
	    {
		    trackInfoView = LayoutInflater.from(this).inflate(
				    R.layout.audio_track_info, null);
		    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		    dialog = builder
				    .setTitle(R.string.track_info_dialog_title)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				    {
					    @Override
					    public void  onClick(DialogInterface dialog, int which)
					    {
						    // Clearing the flag on OK or cancel keeps a recreated activity from
						    // reopening the dialog.
						    showingTrackInfo = false;
					    }
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener()
				    {
					    @Override
					    public void  onCancel(DialogInterface dialog)
					    {
						    showingTrackInfo = false;
					    }
				    })
				    .create();
	    }
	    break;

	    case 3:	// progress while getting track info
	    {
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
			    @Override
			    public void  onCancel(DialogInterface dialog)
			    {
				    // cancel task
				    if (trackInfoTask != null)
				    {
					    trackInfoTask.cancel(true);
					    trackInfoTask = null;
					    pendingTrackItem = null;
					    removeDialog(3);
				    }
			    }
		    });
		    dialog = progressDialog;
	    }
	    break;

	    default:
	    	dialog = super.onCreateDialog(id);
	    }

	    return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	    MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

	    // When share is visible it is forced to show as an action with its share icon; otherwise
	    // it is removed.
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
		    menu.removeItem(R.id.share);

	    // animate action icon
	    if (needRefreshAction)
	    {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady)
			    startRefreshAnimation();
	    }
	    else
	    {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


	@Override
	public void  onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


    @Override
    protected void  onDestroy()
    {
	    // The lookup task is cancelled and dropped with the activity, while the audio service
	    // keeps running.
	    if (trackInfoTask != null)
	    {
		    trackInfoTask.cancel(true);
		    trackInfoTask = null;
	    }
	    pendingTrackItem = null;

	    // the audio service stays alive after the activity
	    audioService = null;

	    super.onDestroy();
    }


    @Override
    public boolean  onOptionsItemSelected(MenuItem item)
    {
	    // rc records whether a case handled the item; when it stays false the superclass also gets
	    // the item.
	    boolean rc = false;

        switch (item.getItemId())
        {
	    case R.id.goto_current_track:
		    Toast.makeText(this, R.string.no_current_track,
				    Toast.LENGTH_LONG).show();
		    rc = true;
		    break;

	    // Refresh saves the scroll position and state first, then re-expands the playlist from the
	    // resource arrays through the manager.
	    case R.id.refresh:
		    savePlaylistState();
		    expandPlaylist();

		    getAnalyticsEvent();
		    getActivityTitleForAnalytics();
		    rc = true;
		    break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				rc = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				rc = true;
			}
			break;

	    case R.id.share:
		    {
			    String msg = "";
			    // Share prefers the service's now-playing text (skipped when it equals no_track)
			    // plus the current item's URL; without a prepared service it describes the list's
			    // current item, and an empty result falls back to the app name.
			    if (audioService != null && audioService.isPrepared())
			    {
				    String title = audioService.getNowPlayingText();
				    if (title != null && title.length() > 0 &&
				    		!title.equals(getString(R.string.no_track)))
				    	msg = getString(R.string.listening_to, title);

				    AudioItem item2 = audioService.getCurrentItem();
				    if (item2 != null && item2.hasUrl())
				    {
					    if (msg.length() > 0)
						    msg += " ";
					    msg += item2.uri;
				    }
			    }
			    else if (playlist != null && playlist.getCurrentIndex() != -1)
			    {
				    msg = describeItem(playlist.getCurrentItem());
			    }

			    if (msg.length() == 0)
			    {
				    msg = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
			    }

			    Intent intent = new Intent(Intent.ACTION_SEND);
			    intent.setType("text/plain");
			    intent.putExtra(Intent.EXTRA_TEXT, msg);
			    startActivity(intent);

			    rc = true;
		    }
		    break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		// Stop from the menu sends the stop action only when the service is bound, but always
		// counts as handled.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			rc = true;
			break;
        }

	    return rc ? true : super.onOptionsItemSelected(item);
    }


	@Override
	protected void  onPause()
	{
		super.onPause();

		// Saving on every pause keeps the scroll position and current track available to
		// refreshList later.
		savePlaylistState();

		retainingConfig = false;
	}


	@Override
	protected void  onPrepareDialog(
			int  id,
			Dialog  dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields; each optional section (heading, rule and
		// text) is shown only when its string is non-empty and hidden otherwise.
		if (id == 2)
		{
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView text;
			View header;
			View line;
			TextView titleText;

			titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			// An empty or missing title shows the track_has_no_title text instead.
			if (titleText != null)
				titleText.setText((trackInfoTitle != null &&
						trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title));

			header = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			header = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			header = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			header = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}

			header = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (header != null)
					header.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (text != null)
				{
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the dialog's layout, when the
					// description height is known.
					final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null)
					{
						scroll.post(new Runnable()
						{
							@Override
							public void  run()
							{
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (header != null)
					header.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (text != null)
					text.setVisibility(View.GONE);
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackItem;
			// With no item to look up, the progress dialog is removed and the lookup told as failed,
			// on a later turn of the message loop rather than inside prepare.
			if (item == null)
			{
				if (handler != null)
				{
					handler.post(new Audio567790$TrackInfoErrorRunnable(this));
				}
				return;
			}

			// For live streams a page download starts only when the URI differs from lastBadHtml;
			// otherwise the dialog shows at once with an empty result.
			if (item.type.isLiveStream())
			{
				if (isNewHtml(item.uri))
				{
					pendingTrackItem = item;
					// The download callback is built around this item, and the task is kept so
					// cancelling the progress dialog can stop it.
					final Downloads downloads = new Downloads(new Audio567790$TrackInfoDownloadCallback(this, item));
					trackInfoTask = downloads;
					downloads.execute(new String[] { item.uri });
					return;
				}

				showTrackInfo(item, AudioResult.empty());
			}
			else
			{
				pendingTrackItem = item;
				LoadListener callback = new Audio567790$TrackInfoLoadListener(this, item);
				// Non-stream items go through a metadata task: assets are opened by descriptor,
				// other items by URI string.
				if (item.isAsset())
				{
					AssetMetadataTask task;
					trackInfoTask = task = new AssetMetadataTask(callback);
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;

						// The asset path gets the playlist folder as a prefix when there is one;
						// for example folder "music" and uri "a.mp3" open "music/a.mp3".
						String filename = (folder != null && !"".equals(folder))
								? (folder + "/" + path)
								: path;
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[] {afd});
					}
					catch (IOException e)
					{
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio567790$TrackInfoRunnable(this, item));
                        }
					}
				}
				else
				{
					FileMetadataTask task;
					trackInfoTask = task = new FileMetadataTask(callback);
					task.execute(new String[] { item.uri });
				}
			}
		}
	}


	@Override
	public boolean  onPrepareOptionsMenu(Menu  menu)
	{
		MenuItem menuItem;
		SubMenu submenu;

		// Checks the submenu entry matching the persisted shuffle mode.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			submenu = menuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat defaults to the off entry; only ONE_TRACK and ALL_TRACKS pick another.
				int id = R.id.repeat_mode_off;

				switch (mode)
				{
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}

				menuItem = submenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void  onRequestPermissionsResult(
			int  requestCode,
			String[]  permissions,
			int[]  grantResults)
	{
		// The request code is the menu group passed as requestCode by
		// requestSoundPermissionAndSet; groups 1 and 2 map to sound types 1 and 2, group 3 maps to
		// type 4 (alarm).
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionArg, 1);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionArg, 2);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionArg, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whether the permission was granted, refused or belonged
		// to the superclass.
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}


	@Override
	protected void  onRestart()
	{
		super.onRestart();

		// For expandable lists the manager's status decides what to do on return: EXPANDED
		// re-expands, SAVED reloads with a one-day maximum age, anything else does nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio567790_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(86400000L);
		}
	}


	@Override
	protected void  onRestoreInstanceState(Bundle  savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	protected void  onResume()
	{
		super.onResume();
	}


	@Override
	public Object  onRetainCustomNonConfigurationInstance()
	{
	    // Marks that the activity is being recreated for a configuration change; onPause lowers
	    // the flag again.
	    retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void  onSaveInstanceState(Bundle  b)
	{
		super.onSaveInstanceState(b);

		// store transitory runtime state
		if (pendingTrackItem != null)
			b.putParcelable("GettingTrackInfo", pendingTrackItem);

		b.putString("LastBad7Html", lastBadHtml);
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the dialog is showing; otherwise
		// nothing is written under that key and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
	        {
		        trackInfoScrollY = view.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
        }
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);

		b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		b.putBoolean("NeedRefreshAction", needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		b.putString("StatusText", statusText);
	}


	@Override
	protected void  onStart()
	{
		super.onStart();

		// bound while the activity is visible, unbound in onStop()
		playbackMode = PodcastPreferences.getPlayerType(this);

	    if (!serviceBound && !serviceBinding)
	    {
		    serviceBinding = true;

		    // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
		    // player type 0 ride on the bind intent.
		    Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
		    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	    }
	    // The cache service is bound whenever it is not already bound; its connection callback
	    // then starts the cache sync.
	    if (!cacheServiceBound)
		    bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this,
				    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

	    // Three receivers are registered only if not already registered, matching the
	    // unregistering in onStop.
	    if (audioServiceReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
		    filter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
		    filter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
		    filter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
			    localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }

	    if (setRingtoneReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    setRingtoneReceiver = new SetRingtoneReceiver();
		    if (setRingtoneReceiver != null)
			    localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    }

	    if (playlistManagerReceiver == null)
	    {
		    IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    filter.addAction("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    filter.addAction("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    filter.addAction("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null)
		    	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }

		// Drawn immediately so the controls show a stopped state until the service connection
		// arrives.
		bindPlaybackUi();
	}


	@Override
	protected void  onStop()
	{
		super.onStop();

	    // An expandable list is handed back to the manager for saving, unless the manager is
	    // already saving or expanding.
	    if (playlistExpandable)
		    if (!Audio567790_PlaylistManager.isSavingOrExpanding(this))
			    savePlaylist();

	    // The sync task reads the cache service field from a background thread, so it is cancelled
	    // before the service is unbound.
	    if (cacheSyncTask != null)
	    {
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
	    }
	    if (cacheServiceBound)
	    {
		    unbindService(cacheConnection);
		    cacheServiceBound = false;
	    }

	    // Both binding flags drop so the next onStart binds afresh.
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

	    if (setRingtoneReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
		    setRingtoneReceiver = null;
	    }

	    if (playlistManagerReceiver != null)
	    {
		    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }

	    // release views
	    titleView = null;
		seekBar = null;

	    stopRefreshAnimation();
	}


	@Override
	protected void  onToolbarSwatchReady(
			int  vibrantSwatchColor, int  titleTextColor)
	{
	    // -1 means no vibrant swatch; the controls background is then left unchanged while the
	    // theme colors are still applied.
	    if (vibrantSwatchColor != -1)
		{
		    toolbarColor = vibrantSwatchColor;
			// update music controls background
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(titleTextColor);
	}


	@Override
	protected void  onUserLeaveHint()
	{
	}


	@Override
	protected void  setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	/**
	 * Lower-cased activity name plus "_event", here "audio_event".
	 */
	private static String  getAnalyticsEvent()
	{
		return activityName.toLowerCase() + "_event";
	}


	/**
	 * Tints play, pause, previous, next and the time labels with highlightColor, and the shuffle
	 * and repeat indicators with dimColor.
	 */
	private void  applyTheme(int  titleTextColor)
	{
		// -1 means: take the highlight color from the toolbar theme
		if (titleTextColor == -1)
		{
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			highlightColor = titleTextColor;

	    // dimColor starts equal to highlightColor and is replaced only when the toolbar theme
	    // attribute resolves.
	    dimColor = highlightColor;
	    int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (theme != 0)
		    dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), highlightColor);

	    ImageView imageView = (ImageView)findViewById(R.id.play);
	    if (imageView != null)
		    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.pause);
	    if (imageView != null)
		    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

	    TextView textView = (TextView)findViewById(R.id.track_title);
	    if (textView != null)
		    textView.setTextColor(highlightColor);
	    textView = (TextView)findViewById(R.id.time_current);
	    if (textView != null)
		    textView.setTextColor(highlightColor);

	    imageView = (ImageView)findViewById(R.id.prev);
	    if (imageView != null)
		    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.next);
	    if (imageView != null)
		    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (imageView != null)
		    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
	    imageView = (ImageView)findViewById(R.id.indicator_repeat);
	    if (imageView != null)
		    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);

	    textView = (TextView)findViewById(R.id.time_total);
	    if (textView != null)
		    textView.setTextColor(highlightColor);
	}


	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true there.
	 */
	private boolean  canWriteSettings()
	{
		boolean rc = true;

		if (Build.VERSION.SDK_INT >= 23)
			if (!Settings.System.canWrite(this))
				rc = false;

		return rc;
	}


	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the URL
	 * when the item has one; for example title "Song", artist "A", album "B" gives "Song (A, B)".
	 * With no title only the URI is used, and the text is always wrapped in the listening_to
	 * string.
	 */
	private String  describeItem(final AudioItem  item)
	{
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				boolean haveArtist = item.artist != null && item.artist.length() > 0;
				boolean haveAlbum = item.album != null && item.album.length() > 0;
				boolean haveYear = item.year != null && item.year.length() > 0;

				if (haveArtist || haveAlbum || haveYear)
				{
					text = item.title + " (";

					if (haveArtist)
					{
						text += item.artist;
						if (haveAlbum)
						{
							text += ", " + item.album;
						}
						if (haveYear)
						{
							text += ", " + item.year;
						}
					}
					else
					{
						if (haveAlbum)
						{
							text += item.album;
							if (haveYear)
							{
								text += ", " + item.year;
							}
						}
						else if (haveYear)
						{
							text += item.year;
						}
					}

					text += ")";
				}
				else
				{
					text += item.title;
				}
				if (item.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				if (item.uri != null &&
					item.uri.length() > 0)
				{
					text += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}


	private boolean  hasTelephony()
	{
		// A missing telephony service counts as telephony present; only a reported phone type of
		// NONE returns false.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	private boolean  isNewHtml(final String  html)
	{
		// True for any non-null URI other than the one recorded in lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}


	void  savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is fully visible; refreshList
			// scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Player state and current track are stored only when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private void  requestSoundPermissionAndSet(int  typeCode, int   itemIndex)
	{
		// The pending pair is recorded before any prompt so the dialog buttons and
		// onRequestPermissionsResult know what to finish.
		pendingPermissionCode = typeCode;
		pendingPermissionArg = itemIndex;

		int  rc = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (rc != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale a confirm dialog comes first; OK then requests the
			// permission using the group code as request code, and cancel or back clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void  onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionCode = -1;
									pendingPermissionArg = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio567790.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
									return;
								default:
									pendingPermissionCode = -1;
									pendingPermissionArg = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void  onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingPermissionArg = -1;
							}
						});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeCode);
			return;
		}

		// menu group to ringtone type
		switch (typeCode)
		{
		case 1:
			setAsSound(itemIndex, 1);
			break;
		case 2:
			setAsSound(itemIndex, 2);
			break;
		case 3:
			setAsSound(itemIndex, 4);
			break;
		}
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}


	private void  requestWriteSettingsPermission(int  typeCode, int   itemIndex)
	{
		// The pair is recorded so onActivityResult can resume after the system settings screen
		// returns with request code 50.
		pendingPermissionCode = typeCode;
		pendingPermissionArg = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void  onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The settings screen is opened for this app's own package.
							intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
							startActivityForResult(intent, 50);
							return;
						default:
							pendingPermissionCode = -1;
							pendingPermissionArg = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void  onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
					}
				});
	}


	private void  setAsSound(int  itemIndex, int  type)
	{
		// Storage must be mounted, the index valid, the item not a live stream, and a ringtone
		// (type 1) needs telephony; each failure shows a toast naming the sound type.
		String  state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;

		if (playlist != null)
		{
			if (playlist.isValidIndex(itemIndex))
				selectedItem = playlist.getItem(itemIndex);
			if (selectedItem != null)
			{
				// check item type
				if (selectedItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && type == 1)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The item, playlist folder and sound type are handed to SetRingtoneService; its
				// results come back as broadcasts to SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}


	private void  showConfirmDialog(
			String  message,
			DialogInterface.OnClickListener  listener,
			DialogInterface.OnCancelListener  cancelListener)
	{
		// The same listener serves OK and Cancel and tells them apart by the which argument;
		// dismissing by back goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	private void  setShuffleMode(Playlist.ShuffleMode  mode, String  infoTipMessage)
	{
		if (playlist != null)
		{
			// The local list takes the mode and is reshuffled when shuffle is turned on.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist  plist = audioService != null ? audioService.getPlaylist() : null;
		if (plist != null)
		{
			plist.shuffleMode = mode;
			// The service's list is shuffled separately only when it does not already share the
			// local list's order, so a shared instance is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist == null || !plist.hasSameOrder(playlist))
					plist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE; getShuffleMode reads it back with
				// valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (infoTipMessage != null && infoTipMessage.length() > 0)
			showToast(infoTipMessage);
	}


	private SharedPreferences  getPrefs()
	{
		// Shuffle and repeat modes live in this named file, separate from the activity preferences
		// used for scroll position.
		return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", MODE_PRIVATE);
	}


	private Playlist.ShuffleMode  getShuffleMode()
	{
		Playlist.ShuffleMode  mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			// Missing values default to SEQUENTIAL; valueOf throws IllegalArgumentException for a
			// stored name that is not a ShuffleMode constant.
			String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}

		if (mode != null)
			return mode;

		// The playlist, service and SEQUENTIAL fallbacks are reached only when no preferences
		// object was returned.
		if (playlist != null)
			return playlist.shuffleMode;
		if (audioService != null)
			return audioService.getShuffleMode();

		return Playlist.ShuffleMode.SEQUENTIAL;
	}


	private void  setRepeatMode(Playlist.RepeatMode  mode, String  infoTipMessage)
	{
		// The service gets the new mode through its setter while the local list's field is set
		// directly; both are persisted under REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (infoTipMessage != null && infoTipMessage.length() > 0)
			showToast(infoTipMessage);
	}


	private Playlist.RepeatMode  getRepeatMode()
	{
		Playlist.RepeatMode  mode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			// Missing values default to OFF; as with shuffle, an unknown stored name makes valueOf
			// throw.
			String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}

		if (mode != null)
			return mode;

		if (playlist != null)
			return playlist.repeatMode;
		if (audioService != null)
			return audioService.getRepeatMode();

		return Playlist.RepeatMode.OFF;
	}


	// true when the service is playing our playlist
	private boolean  isPlayingCurrent()
	{
		// Matching is delegated to Playlist.matches, so an equivalent list held by the service
		// also counts as ours.
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}


	private void  playTrack(int  index)
	{
		// The current index moves even when playback cannot start, so the row highlight follows
		// the tap.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter; without an item or a bound service nothing is sent.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item == null ||
			audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
		startService(intent);
		// Dropping the cached title view forces setTrackTitle to look it up again.
		titleView = null;

		// If the service is not bound yet, the same play intent is used to bind it;
		// onServiceConnected then draws the controls.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			bindPlaybackUi();
		}
	}


	private void  setTrackTitle(String  title)
	{
		statusText = title;

		if (titleView == null)
			titleView =
					(TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}


    private void  setCurrentTime(String  time)
    {
        if (currentTimeView == null)
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }


    private void  setTotalTime(String  time)
    {
	    if (totalTimeView == null)
		    totalTimeView =
				    (TextView)findViewById(R.id.time_total);
	    if (totalTimeView != null)
		    totalTimeView.setText(time);
    }


	private void  savePlaylist()
	{
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.action.SAVE", null, this,
		   		Audio567790_PlaylistManager.class);
		// The list is handed over through the manager's static holder before the SAVE intent
		// starts, since the intent carries only the file name.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567790_playlist.json");

	    Audio567790_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	private void  startPlaylistLoad(long  maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.action.LOAD", null, this,
				Audio567790_PlaylistManager.class);
		loadIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567790_playlist.json");
		// The maximum age lets the manager decide whether the saved file is fresh enough; onCreate
		// passes one day or 0 and onRestart one day.
		loadIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(loadIntent);
	}


	private void  expandPlaylist()
	{
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio567790_PlaylistManager.class);

		// A skeleton list with the shared id and persisted modes is placed in the manager's
		// holder, and the resource array ids travel as extras for the expansion.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio567790/playlist_1007913_841869_567790";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio567790_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567790_track_files);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567790_track_titles);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567790_track_descriptions);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567790_track_types);

		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567790_playlist.json");
		// The manager is asked to save after expanding, and the refresh spinner starts until
		// PLAYLIST_EXPANDED or an expanding error stops it.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}


	// hands the new playlist to the service, keeping its current track
	private void  syncServicePlaylist(Playlist  newPlaylist)
	{
		// The new list keeps the service's current track: if the service holds a matching but
		// different instance, its current index is reused when it still points at the playing
		// item, otherwise the item is searched for by value and then by URI.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkConsistency();
			if (servicePlaylist != newPlaylist)
			{
				// A service list that does not match the new one is left in place.
				if (!servicePlaylist.matches(newPlaylist))
					return;

				int currentIndex = servicePlaylist.getCurrentIndex();
				if (currentIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
								audioService.getCurrentItem()))
				{
					// search for current track, make it current if found
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						currentIndex = newPlaylist.indexOf(currentItem);
						if (currentIndex == -1)
							// not found by value, fall back to URI
							currentIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						currentIndex = -1;
				}

				// An index of -1 after the search leaves the new list's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}

			// record playing state to new list
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}


	private void  refreshList()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once with this activity as click listener and menu creator; later
		// calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567790));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// The cache sync also runs once the playlist is in the list.
		if (audioCacheService != null)
		{
			// A new sync task is started when the cache service is already bound, so the rows show
			// fresh cache states for the new list.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Scrolls back to the row saved by savePlaylistState, or the top when none was saved.
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null &&
			audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// list, so it never interrupts playback of another track of this list.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request the method ends here and autoPlayPending is left as it
				// is.
				if (!autoPlayPending)
					return;

				boolean isPlayingCurrent = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingCurrent))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}


	void  startRefreshAnimation()
	{
		boolean startLater;
		// Without the menu item yet, the request is remembered in startProgressWhenReady and
		// started by onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
			startLater = true;
		startProgressWhenReady = startLater;
	}


	private void  stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}


	void  stopBlinking()
	{
		// The label is made visible again so a stop during an invisible blink phase does not leave
		// it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private String  getSoundTypeName(int  type)
	{
    	int id;

    	// Only the sound types 1, 2 and 4 used by setAsSound are valid; any other value throws
    	// IllegalArgumentException.
    	switch (type)
    	{
    	case 1:
    		id = R.string.ringtone;
    		break;
    	case 2:
    		id = R.string.notification_sound;
    		break;
    	case 4:
    		id = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}

    	return getString(id);
	}

	void  showTrackInfo(final AudioItem  item,
		final AudioResult  result)
	{
		// Lookup state is cleared at once; the UI work is posted to the handler so it runs on the
		// handler's thread whatever thread calls this.
		trackInfoTask = null;
		pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void  run()
                {
                    removeDialog(3);

					String nl = System.getProperty("line.separator");

                    // A missing or empty result shows only the item title; a stream result adds
                    // its title under two line breaks, for example "Station", a blank line, then
                    // "Now Song".
                    if (result == null ||
                        result == AudioResult.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        trackInfoTitle = result.getTitle().length() > 0 ?
                                item.title + nl + nl + result.getTitle() : item.title;

				    	// A non-zero status reads as online, followed by lines for current and
				    	// unique listeners, peak listeners, maximum listeners and bitrate.
				    	trackInfoShoutcast = getString(result.status != 0 ?
					                R.string.metadata_status_online : R.string.metadata_status_offline);
				    	trackInfoShoutcast += nl
				                + getString(R.string.metadata_current_listeners,
				    			        Integer.valueOf(result.currentListeners),
				                    	Integer.valueOf(result.uniqueListeners))
								+ nl
								+ getString(R.string.metadata_peak_listeners,
				            	        Integer.valueOf(result.peakListeners))
								+ nl
								+ getString(R.string.metadata_max_listeners,
				    			        Integer.valueOf(result.maxListeners))
								+ nl
								+ getString(R.string.metadata_bitrate,
				                    	Integer.valueOf(result.bitrate));
				    }

			    	// Artist, album and year are blanked, so onPrepareDialog hides those sections;
			    	// the description comes from the item and the scroll restarts at the top.
			    	trackInfoArtist = "";
			    	trackInfoAlbum = "";
				    trackInfoYear = "";
				    trackInfoDescription = item.description;
				    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
					isNewHtml(item.uri);
                }
            });
        }
	}


    private void  showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void  updatePlayPauseButtons(boolean  isPlaying)
    {
	    // Pause is shown only while playing and the service holds our list; in every other case
	    // play is shown.
	    boolean visible = isPlaying && isPlayingCurrent();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (visible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (visible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }


	private void  updateShuffleIndicator(final Playlist.ShuffleMode  shuffleMode)
	{
		ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView == null)
			return;
		int color;

		switch (shuffleMode)
		{
		// Sequential shows the plain shuffle icon dimmed; SHUFFLE keeps the current drawable and
		// is tinted with the highlight color.
		case SEQUENTIAL:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = dimColor;
			break;
		case SHUFFLE:
			color = highlightColor;
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}


	private void  updateRepeatIndicator(final Playlist.RepeatMode  repeatMode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView == null)
			return;
		int color;

		switch (repeatMode)
		{
		// OFF uses the repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat
		// icon, both highlighted.
		case OFF:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = dimColor;
			break;
		case ONE_TRACK:
			// repeating one track
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = highlightColor;
			break;
		case ALL_TRACKS:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			color = highlightColor;
			break;
		default:
			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}


    private void  bindPlaybackUi()
    {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
	    {
	    	// With the service on our list the seek bar is enabled and filled from the service;
	    	// otherwise the controls reset to zero times and the no_track title.
	    	if (audioService != null && isPlayingCurrent())
	        {
	        	seekBar.setEnabled(true);
	            if (audioService.isPrepared())
	            {
	            	seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when no title view is
					// cached, no title was set, or the title is still no_track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	                	setTrackTitle(audioService.getNowPlayingText());

	                int seekPos = audioService.getCurrentPosition();
	                String position;
					// A position of -1 is shown as 0 and "0:00"; the total time uses the same
					// rule.
					if (seekPos != -1)
					{
	                    seekBar.setProgress(seekPos);
						position = TimeFormatter.format(seekPos);
	                }
	                else
	                {
	                    seekBar.setProgress(0);
						position = "0:00";
	                }

	                setCurrentTime(position);

                    seekPos = audioService.getDuration();
					if (seekPos != -1)
					{
						position = TimeFormatter.format(seekPos);
	                }
	                else
						position = "0:00";

					setTotalTime(position);

	                // While playing, progressUpdater starts after one second and keeps itself
	                // running.
	                if (audioService.isPlaying())
	                    seekBar.postDelayed(
	                            progressUpdater,
	                            1000);
	            }
	            else
	            {
	                seekBar.setProgress(0);
	            }
	            // The listener is installed on every call; only user drags seek, and only while
	            // the service plays our list.
	            seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
	            {
					@Override
					public void  onProgressChanged(
							SeekBar  seekBar,
							int progress,
							boolean  fromUser)
					{
						String position;
						if (!fromUser ||
								audioService == null)
							return;
						if (isPlayingCurrent())
							audioService.seekTo(progress);
						position = TimeFormatter.format(progress);
						setCurrentTime(position);
					}

					@Override
					public void  onStartTrackingTouch(
							SeekBar  seekBar)
					{
					}

					@Override
					public void  onStopTrackingTouch(
							SeekBar  seekBar)
					{
					}
	            });

		        updatePlayPauseButtons(audioService.isPlaying());
	        }
	        else
	        {
	        	seekBar.setEnabled(false);
	        	seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				// The adapter is notified so row states drop any playing mark.
				setTrackTitle(getText(R.string.no_track).toString());
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
	        }
	    }
    }


    /**
     * Updates the seek bar and current time each second while the service plays; it stops once the
     * service reference or seek bar is cleared or playback ends.
     */
    private Runnable  progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null ||
            	seekBar == null)
            {
    	    	return;
            }

            int seekPos = audioService.getCurrentPosition();
            String position;
            if (seekPos != -1)
            {
                seekBar.setProgress(seekPos);
                position = TimeFormatter.format(seekPos);
            }
            else
            {
                seekBar.setProgress(seekPos);
                position = "0:00";
            }

            setCurrentTime(position);
	    	// queue next update while playing
	        if (audioService.isPlaying())
	            seekBar.postDelayed(this, 1000);
        }
    };


	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void  onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's list.
			if (!isPlayingCurrent())
				return;

			if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
				// The state name is turned back into the enum; the four handled states each set
				// the buttons and blinking, and the rows are redrawn afterward.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch (state)
				{
				// Preparing shows the pause button early, resets the position and takes the new
				// now-playing title.
				case Preparing:
				{
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				break;
				case Stopped:
				{
					// The seek bar may have been released in onStop, so it is looked up again.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// A real title is cleared on stop, while the no_track text is left as it is.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
                    }
                }
				break;
				case Playing:
				{
					// Playing redraws the whole control block, which also restarts the progress
					// updates.
					bindPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
				}
				break;
				case Paused:
				{
					// Paused shows the play button and starts blinking the current time.
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
				}
				break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
                {
					int seekPosition = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String position = TimeFormatter.format(seekPosition);
                    setCurrentTime(position);
                }
            }
			else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a non-empty text arriving while the service is
                // stopped and a real title is shown clears the title instead.
                if (message == null ||
	                message.length() == 0)
				{
					message = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
                {
				    message = "";
				}
				setTrackTitle(message);
            }
			else if ("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action))
			{
				// nothing to do
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action))
			{
				// Errors replace the title only when a message is supplied.
				String message = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");

				if (message != null)
					setTrackTitle(message);
			}
		}
	}


	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void  onReceive(Context context, Intent intent)
		{
			// Reacts to the playlist manager: a loaded or expanded list replaces the current one,
			// a failed load triggers an expansion, and an expanding error stops the spinner.
			String action = intent.getAction();

			if ("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service takes the new list only if it holds none or the same one
				boolean fromService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist  newPlaylist = Audio567790_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist == null)
					return;

				// The loaded list takes the persisted repeat and shuffle modes, is reconciled with
				// the service, then shown.
				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);
				refreshList();

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				// The freshly loaded list is handed back to the manager to save.
				savePlaylist();

				if (fromService)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
				}

				bindPlaybackUi();

				// If the service is paused on this list, blinking resumes as it does after
				// onServiceConnected.
				if (audioService != null)
					if (isPlayingCurrent())
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was saved, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as a load, except the list is not saved here (expandPlaylist asks
				// the manager to save after expanding) and the spinner always stops.
				boolean fromService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist  newPlaylist = Audio567790_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (fromService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// nothing to do
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567790.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// A missing status is ignored; otherwise valueOf turns the name back into the
				// enum.
				String s = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
				if (s == null)
					return;
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
				switch (playlistStatus)
				{
				case ERROR_SAVING:
				case ERROR_LOADING:
					break;
				// Only an expanding failure needs action: it stops the refresh spinner.
				case ERROR_EXPANDING:
					stopRefreshAnimation();
					return;
				default:
					return;
				}
			}
		}
	}


	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		/**
		 * Registered in onStart for the ringtone service's success and error broadcasts; both are
		 * received and left without further action.
		 */
		@Override
		public void  onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// nothing to do
			}
			else if ("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action))
			{
				// nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void  onReceive(Context context, Intent intent)
		{
		}
	}

}
