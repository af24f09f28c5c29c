package com.lorrerel.rashed_almajid2;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Acts as the click listener for every control-bar button and as the row click and context menu
 * callback for PlaylistAdapter, so all user input from the list and the bar arrives through
 * onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio567797 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Returned as the analytics activity type and lowercased by getEventName into "audio_event".
	 */
	private static final String EVENT_TOPIC = "Audio";
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the RecyclerView. It can be replaced by the service's own instance when
	 * the two match, and by the manager's loaded or expanded playlist, so code must not keep an
	 * older reference to it.
	 */
	private Playlist playlist;

	/**
	 * Last text passed to setTrackTitle; kept in the saved state under "StatusText" and compared
	 * with the no_track string to decide whether a new now-playing text may overwrite the label.
	 */
	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * True while the TRACK_INFO dialog is meant to be open. Cleared by its OK button or by
	 * cancelling, saved across recreation, and when set at startup it makes onCreate load the
	 * playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track-info text, captured in onSaveInstanceState and reapplied after
	 * the dialog is laid out; reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog and saved in the
	 * bundle, so the dialog can be rebuilt after recreation without fetching again. A null or
	 * empty value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Set before the fetching dialog is shown and cleared
	 * once results arrive or the fetch is cancelled; a non-null value in the saved state tells
	 * onCreate that a fetch was in progress.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * Background task currently fetching track details, if any. Cancelled in onDestroy and when
	 * the progress dialog is cancelled, and dropped by showTrackInfoOnUi once results arrive.
	 */
	AudioInfoTask metadataTask;
	/**
	 * Declared volatile, so a write from any thread is seen by the read in hasNewMetadata;
	 * restored from the bundle key "LastBad7Html". A live stream whose URL equals it is not
	 * fetched again.
	 */
	volatile String lastMetadataHtml;
	private AudioCacheApi cacheWorker;
	/**
	 * Resource id used for the app-name fallback in share text; -1 means not resolved yet, and
	 * onCreate resolves it once through AppIdentity.getDefaultId.
	 */
	int defaultTextId = -1;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Pending sound request kept across the permission dialogs and the system write-settings
	 * screen: the code is the menu group (1 ringtone, 2 notification, 3 alarm) and the index is
	 * the playlist row. Both are -1 when nothing is pending, and the paths that finish or abandon
	 * a request reset them together.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the toast already on
	 * screen instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls; starts as a translucent white and is replaced by applyThemeColors
	 * with the toolbar theme color or the swatch text color.
	 */
	private int colorOn = 0xDFFFFFFF;
	/**
	 * Tint for the inactive shuffle and repeat states, derived from colorOn in applyThemeColors.
	 */
	private int colorOff = 0xDFFFFFFF;
	private AudioService audioService;
	/**
	 * serviceBound is set once the connection callback runs; serviceBinding marks a bind already
	 * requested, so onStart does not issue a second bindService while the first is pending. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	/**
	 * Tracks the cache-service binding: onStart binds only while it is false and onStop unbinds
	 * only while it is true.
	 */
	private boolean cacheBound;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; the flag
	 * is cleared after that attempt in refreshList or on service connection.
	 */
	private boolean autoPlayFirst;
	/**
	 * Latest cache reconciliation task; onStop cancels it so its loop stops early and
	 * onPostExecute skips the list refresh.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * These flags decide which sound and share entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share menu item is forced into the toolbar as an icon; when false it is
	 * removed from the menu.
	 */
	private boolean showShareAction = true;
	private int toolbarColor;
	/**
	 * Refresh menu item whose action view shows progress; null until onCreateOptionsMenu runs, and
	 * null when refreshing is not offered.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that progress should be shown while refreshItem does not exist yet;
	 * onCreateOptionsMenu expands the item when this is set. Saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the refresh item stays in the options menu; set from playlistExpandable at startup
	 * and saved as "NeedRefreshAction".
	 */
	private boolean needsRefresh;
	/**
	 * Whether the track resources must be expanded by the playlist manager. It chooses between
	 * going through the manager and building the playlist in place, and makes onStop save and
	 * onRestart reload or re-expand.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Blink phase for the current-time label; titleBlinker flips it on every tick.
	 */
	private boolean titleVisible = false;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * metadata callbacks run where views may be touched.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Row requested by the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * by the service connection or by refreshList, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService. On connect it syncs the control bar, then either hands
	 * the local playlist to a service that has none or adopts the service's matching playlist,
	 * then runs any pending autoplay and redraws the shuffle and repeat icons.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is read out of the binder's serviceRef; the checks below allow for it
			// being null.
			audioService = ((ServiceBinder<AudioService>) binder).serviceRef.get();
			serviceBound = true;
			refreshControls();
			// A paused track from this playlist is signalled by blinking the current-time label.
			if(audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
				titleBlinker.start();
			}
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service without tracks receives this playlist with autoplay off, so binding
				// alone does not start sound.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// When the service already holds an equivalent playlist, the activity switches
					// to the service's instance so the current index and player state are shared,
					// and the adapter is pointed at it.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A row from the launching intent takes precedence over autoPlayFirst; both
				// requests are cleared after one attempt.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService: selects the shared audio_cache.dat, then calls
	 * mergeAndDelete with this activity's own cache file name, then starts a CacheSyncTask so row
	 * download states match the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio567797_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio567797.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheWorker = null;
		}
	};

	/**
	 * Builds the share text for one item. The result is the title, then a bracketed list of
	 * whichever of album, artist and year are non-empty, then a space and the uri when the
	 * item has a shareable URL. Example: title "Song", album "A", artist "B", no year gives
	 * "Song (A, B)". With an empty title only the uri is used, and a null item gives an empty
	 * description. Either way the text goes through R.string.listening_to.
	 */
	private String describeNowPlaying(final AudioItem nowPlayingAudio) {
		String description = "";
		if (nowPlayingAudio != null) {
			final String nowPlayingTitle = nowPlayingAudio.title;
			if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
				String nowPlayingInfo = "";
				final String album = nowPlayingAudio.album;
				final String artist = nowPlayingAudio.artist;
				final String shoutcast = nowPlayingAudio.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
				if (hasAlbum || hasArtist || hasShoutcast) {
					nowPlayingInfo += " (";
					if (hasAlbum) {
						nowPlayingInfo += album;
						if (hasArtist) {
							nowPlayingInfo += ", " + artist;
						}
						if (hasShoutcast) {
							nowPlayingInfo += ", " + shoutcast;
						}
					} else if (hasArtist) {
						nowPlayingInfo += artist;
						if (hasShoutcast) {
							nowPlayingInfo += ", " + shoutcast;
						}
					} else {
						if (hasShoutcast) {
							nowPlayingInfo += shoutcast;
						}
					}
					nowPlayingInfo += ")";
				}
				final String nowPlayingText = nowPlayingTitle + nowPlayingInfo;
				// Shareable items also carry their address.
				description = nowPlayingAudio.hasUrl()
						? (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText) + nowPlayingAudio.uri
						: nowPlayingText;
			} else {
				final String nowPlayingDescription = nowPlayingAudio.uri;
				if (nowPlayingDescription != null && nowPlayingDescription.length() > 0) {
					description = nowPlayingAudio.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Finishes a ringtone, notification or alarm request for a row once external storage may be
	 * written. type is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
	 * permission request code, so onRequestPermissionsResult can resume it. Example: the alarm
	 * entry on row 4 calls this with (3, 4); with permission already granted it goes straight to
	 * setRingtoneForItem(4, TYPE_ALARM) and clears the pending pair.
	 */
	private void setSoundForTrack(final int type, final int index) {
		permissionRequestCode = type;
		pendingItemIndex = index;
		// Without the permission, a confirm dialog explains the request first when the system asks
		// for a rationale; otherwise the request is made at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio567797.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Only OK requests the permission; Cancel or any other button abandons
							// the pending request.
							switch(which) {
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio567797.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(Audio567797.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Values other than 1, 2 and 3 do nothing here, but the pending pair is still cleared.
			switch(type) {
				case 1:
					setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			Audio567797.this.permissionRequestCode = -1;
			Audio567797.this.pendingItemIndex = -1;
		}
	}

	/**
	 * Reconciles the cache service's per-uri records with the files on disk and with what the
	 * player is doing, on a background thread that reads the activity's fields directly. It
	 * returns whether any record changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio567797 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise nothing changes and false
			// is returned.
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean isCacheAllowed = CacheSettings.isCacheEnabled();
				final boolean isDownloadAllowed = CacheSettings.isAutoDownloadEnabled();
				final boolean hasService = activity.audioService != null;
				AudioItem nowPlayingItem = null;
				Playlist servicePlaylist = null;
				boolean isCurrentPlaylist = false;
				if(hasService) {
					servicePlaylist = activity.audioService.getPlaylist();
					isCurrentPlaylist = activity.playlist.matches(servicePlaylist);
					// A row can be the now-playing row only when the service holds this playlist;
					// otherwise each row is compared with AudioItem.empty().
					nowPlayingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				}
				final int itemCount = activity.playlist.size();
				// isCancelled is checked before each row, so cancelling in onStop ends the loop
				// before the next item.
				for(int i = 0; i < itemCount && !isCancelled(); ++i) {
					final AudioItem item = activity.playlist.getItem(i);
					if(item != null) {
						final String fromUri = item.uri;
						final boolean isNowPlaying = hasService && item.matches(nowPlayingItem);
						if (activity.cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							// A record marked downloaded loses that mark when caching is off, its
							// file name is missing or empty, or the file no longer exists.
							if (cacheItem.downloaded) {
								final boolean canDelete = !isCacheAllowed ||
									activity.cacheService == null ||
									cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
									!new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (canDelete) {
									activity.cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								final boolean isFileAvailable = isCacheAllowed &&
									activity.cacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
								if (isFileAvailable) {
									activity.cacheService.setDownloaded(fromUri, true);
								} else {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							if (hasService) {
								final CacheItem.CacheState status = cacheItem.state;
								// With auto-download allowed, QUEUED rows are queued again unless
								// the item is not downloadable or is a live stream.
								if (isDownloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
											status == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isNowPlaying)) {
									// A PLAYING or STREAMING mark left on a row that is not the
									// service's current item of this playlist becomes STOPPED.
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The row the service is on gets STREAMING or PLAYING while playing and
						// PAUSED while paused, whether or not the cache tracks it; any other
						// player state leaves it alone.
						if(isCurrentPlaylist && isNowPlaying) {
							if(activity.audioService.isPlaying()) {
								activity.cacheService.setStatus(
									fromUri,
									activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService downloadHelper = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() { }

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean changed = (Boolean)o;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if(!isCancelled() && changed && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stores the text in statusText even when no label is found, and looks the label up lazily
	 * because onStop and playTrack drop the cached view.
	 */
	private void setTrackTitle(final String value) {
		statusText = value;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Fills the trackInfo* fields that onPrepareDialog shows. A real AudioResult appends two line
	 * separators and the stream title to the item title, and replaces the shoutcast field with
	 * status, listener and bitrate lines. A status of 0 selects the offline text. Without a
	 * result, or with AudioResult.empty(), only the item's title and description are kept. Artist,
	 * album and year are always cleared, so their rows are hidden.
	 */
	private void showTrackInfo(final AudioItem pendingTrackInfo, final AudioResult audioResult) {
		if(audioResult != null && audioResult != AudioResult.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			final String artist = "";
			trackInfoDescription = pendingTrackInfo.description;
			String nameTitle = pendingTrackInfo.title;
			if (audioResult.getTitle().length() > 0) {
				nameTitle += lineSeparator + lineSeparator + audioResult.getTitle();
			}
			trackInfoTitle = nameTitle;
			trackInfoArtist = artist;
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = getString(
					audioResult.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) +
				lineSeparator +
				getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) +
				lineSeparator +
				getString(R.string.metadata_peak_listeners, audioResult.peakListeners) +
				lineSeparator +
				getString(R.string.metadata_max_listeners, audioResult.maxListeners) +
				lineSeparator +
				getString(R.string.metadata_bitrate, audioResult.bitrate);
		} else {
			trackInfoArtist = "";
			final String metadataTitle = pendingTrackInfo.title;
			trackInfoDescription = pendingTrackInfo.description;
			trackInfoTitle = metadataTitle;
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
		}
	}

	/**
	 * Saving goes through the playlist manager service: the playlist is placed in the manager's
	 * static current-playlist slot before the SAVE intent is started, the same slot the receiver
	 * reads loaded playlists from. The result arrives as a PLAYLIST_SAVED or ERROR broadcast.
	 */
	private void savePlaylist() {
		final Intent serviceIntent = new Intent("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.action.SAVE", null,
				Audio567797.this, Audio567797_PlaylistManager.class);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567797_playlist.json");
		Audio567797_PlaylistManager.setCurrentPlaylist(playlist);
		Audio567797.this.startService(serviceIntent);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
	 * save it afterwards. A template playlist with this screen's id, the stored modes and this
	 * class name is placed in the manager's slot first, and refresh progress is shown until the
	 * PLAYLIST_EXPANDED or ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio567797_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio567797/playlist_1007913_841869_567797";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio567797_PlaylistManager.setCurrentPlaylist(expander.build());
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567797_track_files);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567797_track_titles);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567797_track_descriptions);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567797_track_types);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567797_playlist.json");
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		showRefreshAction();
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing maxAgeMilliseconds as the allowed
	 * age. onCreate passes 0 when a track-info dialog was open or a fetch was pending and 86400000
	 * (24 hours) otherwise; onRestart passes 86400000. The result arrives as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent serviceIntent = new Intent("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.action.LOAD", null,
				Audio567797.this, Audio567797_PlaylistManager.class);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567797_playlist.json");
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and otherwise swapping its
	 * playlist, then starts a cache sync if the cache service is bound and scrolls to the saved
	 * "listIndex". A pending autoplay runs only when the service is stopped, or paused on a
	 * different playlist, so it does not interrupt playback; for example autoPlayTrack 3 while the
	 * service is paused on this same playlist plays nothing, yet the request is still cleared.
	 */
	private void refreshList() {
		if (playlistView == null) {
			return;
		}
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_audio567797);
			playlistView.setAdapter(adapter);
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		if (cacheService != null) {
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio567797.this;
			cacheTask.execute();
		}
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int index = 0;
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Without a playlist or a bound service the autoplay request is kept for the service
		// connection to handle.
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayFirst = false;
		} else if (autoPlayFirst) {
			final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
				playTrack(0);
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A named file rather than getPreferences, so the stored shuffle and repeat modes are shared
	 * with any code that opens the same file name, while the list position stays in this
	 * activity's own preferences.
	 */
	private SharedPreferences getAppPreferences() {
		final SharedPreferences prefs = getSharedPreferences(
			"com.lorrerel.rashed_almajid2.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the stored mode by name, defaulting to SEQUENTIAL when none was stored. The playlist,
	 * then service, then SEQUENTIAL fallback is reached only when the preferences object is null,
	 * since valueOf never returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences appPrefs = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		if (appPrefs != null) {
			final String prefsMode = appPrefs.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(prefsMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getShuffleMode for the "REPEAT_MODE" key, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences appPrefs = getAppPreferences();
		Playlist.RepeatMode mode = null;
		if (appPrefs != null) {
			final String prefsMode = appPrefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(prefsMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row as "listIndex" (0 when the layout manager reports -1
	 * because no row is fully visible), plus the playlist's player state and current index. commit
	 * writes synchronously, so the values are stored before the caller continues.
	 */
	void savePlaylistState() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstIndex == -1) {
				firstIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a playlist matching the local one; the control
	 * bar and the player broadcasts ignore playback of any other playlist.
	 */
	private boolean isPlayingOwnPlaylist() {
		final boolean serviceHasOwnPlaylist = audioService != null && playlist != null &&
			playlist.matches(audioService.getPlaylist());
		return serviceHasOwnPlaylist;
	}

	/**
	 * Stops the blinker and leaves the current-time label visible; called on stop, preparing,
	 * playing and when the bar is reset.
	 */
	void startTitleBlink() {
		if(titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 no special permission is needed, so the result is true; from API 23 it asks
	 * Settings.System.canWrite.
	 */
	@TargetApi(23)
	private boolean canWriteSettings() {
		boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
		if (!result) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Returns true when no TelephonyManager is available or the reported phone type is anything
	 * other than PHONE_TYPE_NONE. The result gates the ringtone menu entry and, in
	 * setRingtoneForItem, whether the ringtone type is refused.
	 */
	private boolean isNonPhoneDevice() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Records the pending request and, after the user confirms, opens the system screen for
	 * modifying settings for this package with request code 50; onActivityResult picks up that
	 * code and resumes the request if writing is then allowed.
	 */
	@TargetApi(23)
	private void requestWriteSettings(final int type, final int index) {
		permissionRequestCode = type;
		pendingItemIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index yields an
	 * item, the item is not a live stream and, for ringtones, the device check passes; each
	 * failure shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type, and reports back through broadcasts.
	 */
	private void setRingtoneForItem(final int index, final int type) {
		final String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(
					Audio567797.this,
					getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(
					Audio567797.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		if (playlist.isValidIndex(index)) {
			selectedItem = playlist.getItem(index);
		}
		if (selectedItem == null) {
			Toast.makeText(
					Audio567797.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.type.isLiveStream()) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
				Toast.LENGTH_LONG)
			.show();
			return;
		}
		// Only the ringtone type is refused when isNonPhoneDevice is false; notification and alarm
		// sounds go ahead.
		if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
				this,
				R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG)
			.show();
			return;
		}
		final Intent serviceIntent = new Intent(Audio567797.this, SetRingtoneService.class);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", selectedItem);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int type) {
		final int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(resId);
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio567797.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button id; the
	 * cancel listener covers the back key and outside touches.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(Audio567797.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// Update play and pause controls when player starts preparing, starts playing, or stops playing.
	private void updatePlayPauseButtons(final boolean playing) {
		// Show/hide play and pause buttons.  Hide one, show the other.
		final boolean isPlaying = playing && isPlayingOwnPlaylist();
		// Only one of the two buttons is visible at a time; playback of another playlist counts as
		// not playing here, so the play button shows.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL that differs from lastMetadataHtml; a null URL counts as not new.
	 */
	private boolean hasNewMetadata(final String url) {
		return url != null && !url.equals(lastMetadataHtml);
	}

	/**
	 * Result entry point for the metadata fetches. The pending item and task are cleared at once,
	 * and the dialog work is posted to the UI handler: the progress dialog is removed, the
	 * trackInfo fields are filled, the scroll is reset to the top and the TRACK_INFO dialog is
	 * shown.
	 */
	void showTrackInfoOnUi(final AudioItem audioItem, final AudioResult audioResult) {
		pendingTrackInfo = null;
		metadataTask = null;
		if(uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DialogID.FETCHING_TRACK_INFO);
					showTrackInfo(audioItem, audioResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DialogID.TRACK_INFO);
					hasNewMetadata(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it colorOn; SEQUENTIAL resets to the plain
	 * shuffle drawable tinted colorOff; any other mode does the same as SEQUENTIAL and returns
	 * early.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color = colorOn;
			switch (shuffleMode) {
				case SHUFFLE:
					break;
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = colorOff;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, persists it as
	 * "PLAYLIST_MODE" and optionally toasts. On SHUFFLE the service list is reshuffled only when
	 * there is no local list or its order differs from the freshly shuffled local one, so a
	 * service list already in the local order is left as it is.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		final SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			final SharedPreferences.Editor appEditor = appPrefs.edit();
			if (appEditor != null) {
				appEditor.putString("PLAYLIST_MODE", mode.name());
				appEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage .length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable and OFF to the plain drawable in colorOff; the
	 * final tint then applies colorOn or colorOff for the three listed modes.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color = colorOn;
			switch (repeatMode) {
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = colorOff;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the icon, persists it as
	 * "REPEAT_MODE" and shows the toast when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			final SharedPreferences.Editor appEditor = appPrefs.edit();
			if (appEditor != null) {
				appEditor.putString("REPEAT_MODE", mode.name());
				appEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage .length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * If the menu item does not exist yet, refreshAnimating stays true and onCreateOptionsMenu
	 * expands it later; otherwise it is expanded now and the flag cleared.
	 */
	void showRefreshAction() {
		refreshAnimating = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Builds the control bar, wires its buttons to onClick, sets up the list, restores the saved
	 * dialog and refresh state, and then obtains a playlist: it waits for a running manager job,
	 * asks the manager to load an expandable playlist, or builds a plain one from resources at
	 * once.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio567797_activity_title);
		// Inflating the stub adds the control bar layout to the view tree before the button
		// lookups below.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if(viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			final View musicControls = viewStub.inflate();
			if(musicControls == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(Audio567797.this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(Audio567797.this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(Audio567797.this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(Audio567797.this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(Audio567797.this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(Audio567797.this);
		}

		// The recycler view is used without a null check, so the layout must provide
		// R.id.recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (defaultTextId == -1) {
			defaultTextId = AppIdentity.getDefaultId(this);
		}

		boolean gettingMetadata = false;
		// Restores what onSaveInstanceState wrote; a saved pending item counts as a fetch in
		// progress, which forces a fresh playlist load below.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfo != null) {
				gettingMetadata = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Find the playlist file to update, or create a new one
		final Intent intent = getIntent();
		if (intent != null) {
			// Row to play once the playlist and service are ready, or -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// While the manager is already loading or expanding, the playlist arrives later through
		// PlaylistManagerReceiver. Expandability is computed only on a fresh start because the
		// saved state already carries it, and progress is shown if an expansion is running.
		if (Audio567797_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio567797_track_types, R.array.Audio567797_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio567797_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			// With the manager idle, expandable resources go through the manager's saved JSON, and
			// anything else is built here from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio567797_track_types, R.array.Audio567797_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// Example: with a track-info dialog open or a fetch pending the age is 0,
				// otherwise 86400000 ms, which is 24 hours.
				final long maxAgeMilliseconds = showingTrackInfo || gettingMetadata ? 0 : 86400000;
				loadPlaylist(maxAgeMilliseconds);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio567797/playlist_1007913_841869_567797";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio567797_track_files, R.array.Audio567797_track_titles,
						R.array.Audio567797_track_descriptions, R.array.Audio567797_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad (if any).
		final LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TOPIC;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio567797_activity_title);
	}

	/**
	 * Negative positions are ignored; any other position plays the tapped row.
	 */
	@Override
	public final void onItemClick(final int position) {
		if(position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the row index, which onContextItemSelected reads back. Invalid rows
	 * get no entries; a null item gets a generic header and no track-info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if(item == null) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			} else {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			// The ringtone entry also requires isNonPhoneDevice to be true, the same check
			// setRingtoneForItem applies.
			if (ringtoneEnabled && isNonPhoneDevice()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If writing is now allowed, the
	 * pending request resumes through setSoundForTrack, which may still ask for storage
	 * permission; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					setSoundForTrack(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and starts it at the playlist's current index,
	 * or 0 without a playlist. Previous and next go to the service only when it plays this
	 * playlist; otherwise they only move the local index and redraw the list, and a missing
	 * playlist shows an error toast.
	 */
	@Override
	public void onClick(final View view) {
		if(view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if(audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if(audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if(isPlayingOwnPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
				} else {
					Toast.makeText(
							Audio567797.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.next) {
			if(isPlayingOwnPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				} else {
					Toast.makeText(
							Audio567797.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					return;
				}
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			final String message;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (repeatMode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
					break;
			}
		}
	}

	/**
	 * Dispatches a row action by group id, with the row index as item id; -1 means no row. Groups
	 * 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 download with autoplay, queue or
	 * cancel, 14 and 15 play, 16 and 17 pause or stop the current row, 18 rewinds and 19 deletes
	 * the cache. Known groups return true even when a guard skips the action; other groups go to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if(id == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = false;
		final int group = item.getGroupId();
		switch (group) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						// With write-settings access the storage step runs now; otherwise the user
						// is first sent to the system screen and onActivityResult resumes.
						setSoundForTrack(PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE, id);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundForTrack(PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION, id);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundForTrack(PERMISSION_REQUEST_WRITE_SETTINGS_ALARM, id);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_WRITE_SETTINGS_ALARM, id);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					int resId = R.string.error_no_playlist;
					Intent sendIntent = null;
					if (this.playlist != null) {
						final AudioItem nowPlayingItem = this.playlist.getItem(id);
						if (nowPlayingItem != null) {
							String nowPlayingMessage = describeNowPlaying(nowPlayingItem);
							// An empty description falls back to the app name.
							if (nowPlayingMessage.length() == 0) {
								nowPlayingMessage = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultTextId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);

						} else {
							resId = R.string.error_could_not_get_selected_item;
						}
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					} else {
						Toast.makeText(Audio567797.this, resId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				// Only remembers the item and shows the progress dialog; onPrepareDialog starts
				// the actual fetch for it.
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfo = audioItem;
						showDialog(DialogID.FETCHING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (this.playlist != null) {
					final AudioItem downloadItem = this.playlist.getItem(id);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						// Download with autoplay: a PendingIntent that plays this row is built
						// with the track index, playlist id, manager prefix and, when non-empty,
						// the title, plus a nested PendingIntent that reloads the saved playlist;
						// it is handed to the cache download as its autoplay intent. Each
						// PendingIntent takes its own request code from IdGenerator.next().
						final int requestCode = IdGenerator.next();
						final Playlist playlist = this.playlist;
						final String trackTitle = downloadItem.title;
						final Intent playTrackServiceIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null,
							this, AudioService.class);
						playTrackServiceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", id);
						playTrackServiceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
						if(playlist != null) {
							playTrackServiceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID",
								playlist.id);
						}
						playTrackServiceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX",
							Audio567797_PlaylistManager.getActionPrefix());
						if(trackTitle != null && !trackTitle.isEmpty()) {
							playTrackServiceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", trackTitle);
						}
						final Intent loadPlaylistServiceIntent = Audio567797_PlaylistManager.createLoadIntent(this, "Audio567797_playlist.json");
						final int loadRequestCode = IdGenerator.next();
						final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistServiceIntent, 0);
						playTrackServiceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
						final PendingIntent playTrackPendingIntent = PendingIntent.getService(this, requestCode, playTrackServiceIntent, 0);
						if(playTrackPendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay intent starts the service.
							if (cacheService != null) {
								cacheService.download(downloadItem.uri, false, true, playTrackPendingIntent);
							} else {
								final Intent serviceIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", downloadItem.uri);
								serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Audio567797.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
									show();
						}
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem downloadItem = this.playlist.getItem(id);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (cacheService != null) {
							// Queues without autoplay, through the bound service or through a
							// DOWNLOAD intent with AUTOPLAY false.
							cacheService.queueDownload(downloadItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", downloadItem.uri);
							serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (this.playlist != null && cacheService != null) {
					AudioItem downloadItem = this.playlist.getItem(id);
					if (downloadItem != null) {
						cacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if(this.audioService != null && this.playlist != null) {
					// Pause, stop and rewind act on the player only when the row is the current
					// item of the playlist the service holds.
					final boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if(isCurrentItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null) {
					final boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if(isCurrentItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if(this.audioService != null && this.playlist != null) {
					final boolean isCurrentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					// Rewind seeks the player to 0 when this row is current and also resets the
					// stored progress for its uri when the cache service is bound; the list is
					// redrawn only when something was reset.
					if(isCurrentItem) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService != null) {
							cacheService.setProgress2(playlist.getUri(id), 0);
						}
						handled = true;
					} else if(cacheService != null) {
						cacheService.setProgress2(playlist.getUri(id), 0);
						handled = true;
					}
					if(handled) {
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deleting goes to the bound service, or through a DELETE intent that starts it.
			case 19:
				if(this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(id);
					if(audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							final Intent serviceIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The refresh item is kept only while refreshing is offered, and a progress request that
	 * arrived before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference; unbinding happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat entries need a playlist. Shuffle entries change the mode but leave handled false, so
	 * the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio567797.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				String message = "";
				// With a prepared service the text is its now-playing text, unless empty or equal
				// to no_track, followed by the current item's uri when it has one; otherwise the
				// local current item is described. Example: now-playing "Song" with a shareable
				// uri gives the listening_to text for "Song", a space, then the uri. An empty
				// result falls back to the app name.
				if (audioService != null && audioService.isPrepared()) {
					final String nowPlayingTitle = audioService.getNowPlayingText();
					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
							!nowPlayingTitle.equals(getString(R.string.no_track))) {
						final String nowPlayingMessage = getString(R.string.listening_to, nowPlayingTitle);
						message = nowPlayingMessage;
					}
					final AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += nowPlayingItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						final AudioItem nowPlayingItem = playlist.getCurrentItem();
						message = describeNowPlaying(nowPlayingItem);
					}
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultTextId));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so refreshList can
				// scroll back to it.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause stores the list position and the current track.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any shuffle mode
	 * other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			final SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
			if (shuffleModeMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = R.id.shuffle_mode_off;
				if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				final MenuItem modeItem = shuffleModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			final SubMenu repeatModeMenu = repeatMenu.getSubMenu();
			if (repeatModeMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						break;
				}

				final MenuItem modeItem = repeatModeMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundForTrack; a grant finishes the pending
	 * row, and a denial does nothing more. The pending pair is cleared for every code, including
	 * those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_WRITE_SETTINGS_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status runs the expansion again and a SAVED
	 * status reloads with a 24-hour age; other statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Audio567797_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the fetch, dialog and refresh state that onCreate reads back; the track-info scroll
	 * offset is taken from the live scroll view only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", lastMetadataHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds both services and registers the three local receivers unless already done, then syncs
	 * the controls; each step is guarded so a repeated onStart does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(Audio567797.this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null,
				Audio567797.this, AudioService.class);
			intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null,
				Audio567797.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Player events the receiver listens for: state, now-playing text, position, track change
		// and error.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshControls();
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, and cached view references are dropped so they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Audio567797_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no title color, so the bar keeps its background; the text color is applied either
	 * way, where -1 again means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int titleColor, final int textColor) {
		if(titleColor != -1) {
			toolbarColor = titleColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * colorOn comes from the argument, or from the toolbar theme's text color when the argument is
	 * -1; colorOff is the theme's secondary text color derived from colorOn, or equals colorOn
	 * when no toolbar theme resolves. Buttons, times and title take colorOn, while shuffle and
	 * repeat start in colorOff until updateShuffleIcon and updateRepeatIcon recolor them.
	 */
	private void applyThemeColors(final int textColor) {
		if(textColor == -1) {
			final int controlTheme = ThemeUtils.resolveResourceId(Audio567797.this, R.attr.toolbar_theme);
			if(controlTheme != 0) {
				colorOn = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio567797.this, controlTheme));
			}
		} else {
			colorOn = textColor;
		}
		colorOff = colorOn;
		final int controlTheme = ThemeUtils.resolveResourceId(Audio567797.this, R.attr.toolbar_theme);
		if(controlTheme != 0) {
			colorOff = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio567797.this, controlTheme), colorOn);
		}
		final ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(colorOn);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(colorOn);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null) {
			prev.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			repeat.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(colorOn);
		}
	}

	/**
	 * Sets the local current index, then looks the row up through the adapter, so nothing plays
	 * before refreshList has created one or without a service. It passes the whole playlist to the
	 * service, starts the play intent at that index, forgets the cached title view so it is looked
	 * up again, and binds if not yet bound, otherwise refreshes the controls at once.
	 */
	private void playTrack(final int trackNumber) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		AudioItem trackToPlay = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if(adapter != null) {
			trackToPlay = (AudioItem) adapter.getItem(trackNumber);
		}
		if(trackToPlay != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackNumber);
				startService(intent);
				trackTitleView = null;
				if(!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshControls();
				}
			}
		}
	}

	/**
	 * Brings the control bar in line with the service. Without a seek bar nothing happens; if the
	 * service is absent or holds another playlist, the bar is reset to 0:00 with the no_track
	 * title and the list is redrawn. Otherwise the seek range is the track duration, the title is
	 * set only when none has been shown or it reads no_track, a position or duration of -1 shows
	 * 0:00, and while playing progressUpdater runs one second later.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null) {
			return;
		} else if(audioService == null || !isPlayingOwnPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();

			final RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		if(audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			if(trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getCurrentPosition();
			if(position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			position = audioService.getDuration();
			if(position != -1) {
				setTotalTime(TimeFormatter.format(position));
			} else {
				setTotalTime("0:00");
			}
			if(audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// User drags always update the time label, but the player seeks only while this playlist
		// is the one it holds.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if(fromUser && audioService != null) {
					if (isPlayingOwnPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) { }

			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) { }
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void setCurrentTime(final String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(final String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName() {
		return EVENT_TOPIC.toLowerCase() + '_' + "event";
	}

	/**
	 * Creates the two managed dialogs. TRACK_INFO inflates its content into trackInfoView, which
	 * onPrepareDialog and onSaveInstanceState read, and clears showingTrackInfo on OK or cancel.
	 * FETCHING_TRACK_INFO is an indeterminate progress dialog whose cancel aborts the running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case DialogID.TRACK_INFO:
				final LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DialogID.FETCHING_TRACK_INFO:
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Only a running fetch is aborted and its dialog removed; without one,
						// cancelling simply closes the dialog.
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfo = null;
							removeDialog(DialogID.FETCHING_TRACK_INFO);
						}
					}
				});
				return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * TRACK_INFO fills the view from the trackInfo fields, showing each heading, divider and text
	 * only when its field is non-empty. FETCHING_TRACK_INFO starts the fetch for pendingTrackInfo:
	 * a live stream is downloaded by URL, an asset goes through AssetMetadataTask and anything
	 * else through FileMetadataTask, each reporting back through a callback object.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DialogID.TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null) {
					final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleView != null) {
						// An empty title shows the track_has_no_title text instead.
						final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					final View artistHeadingView =
							trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if(artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if(artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if(artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if(artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}
					final View albumHeadingView =
							trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if(albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if(albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if(albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if(albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}
					final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if(yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if(yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if(yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if(yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeadingView =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if(shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if(shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if(shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if(shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeadingView =
							trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if(descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if(descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							// Restore the scroll position once the layout has been drawn.
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if(descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if(descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DialogID.FETCHING_TRACK_INFO:
				final AudioItem audioItem = pendingTrackInfo;
				if(audioItem != null) {
					if(audioItem.type.isLiveStream()) {
						final String url = audioItem.uri;
						// A live stream is fetched again only when its URL differs from the last
						// one fetched. Otherwise the dialog opens with AudioResult.empty(), which
						// shows only the title and description.
						if(hasNewMetadata(url)) {
							pendingTrackInfo = audioItem;
							final Downloads downloadTask = new Downloads(new Audio567797DownloadResultCallback(this, audioItem));
							metadataTask = downloadTask;
							downloadTask.execute(url);
						} else {
							final AudioResult previousResult = AudioResult.empty();
							showTrackInfoOnUi(audioItem, previousResult);
						}
					} else {
						final String uri = audioItem.uri;
						pendingTrackInfo = audioItem;

						final LoadListener callbackReciever = new Audio567797TrackInfoLoadListener(this, audioItem);
						if(audioItem.isAsset()) {
							final AssetMetadataTask assetTask = new AssetMetadataTask(callbackReciever);
							metadataTask = assetTask;
							try {
								// The asset path is the playlist folder plus the uri; for example
								// folder "music" and uri "a.mp3" open "music/a.mp3", while no
								// folder opens "a.mp3".
								String assetPath = playlist != null ? playlist.folder : null;
								if(assetPath == null || "".equals(assetPath)) {
									assetPath = uri;
								} else {
									assetPath += "/" + uri;
								}
								final AssetFileDescriptor desc = getAssets().openFd(assetPath);
								assetTask.execute(desc);
							} catch(IOException e) {
								// When the asset cannot be opened, the fetch state is cleared and
								// a runnable for the item is posted instead of waiting for a task
								// result.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackInfo = null;
								if(uiHandler != null) {
									uiHandler.post(new Audio567797ShowTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							final FileMetadataTask fileTask = new FileMetadataTask(callbackReciever);
							metadataTask = fileTask;
							fileTask.execute(uri);
						}
					}
				} else {
					// With no pending item an error runnable is posted instead of a fetch.
					if(uiHandler != null) {
						uiHandler.post(new Audio567797TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Each tick flips the current-time label between visible and invisible, which is how a paused
	 * track is shown; startTitleBlink stops it and makes the label visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time label to the service position, then posts itself again after
	 * 1000 ms while the service is playing, so the loop ends on pause or stop and returns at once
	 * when the service is gone. A position of -1 is written to the bar as is while the label shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService == null) {
				return;
			}
			if(seekBar != null) {
				final int position = audioService.getCurrentPosition();
				String timeString = "0:00";
				if(position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
				}
				setCurrentTime(timeString);

				if(audioService.isPlaying()) {
					final int delay = 1000;
					seekBar.postDelayed(progressUpdater, delay);
				}
			}
		}
	};

	// Hands the freshly loaded playlist to the service, keeping the service's current track.
	private void mergeWithServicePlaylist(final Playlist mergedPlaylist) {
		// Without a service or playlist nothing happens. A service playlist that does not match is
		// left untouched and the method returns before the service is updated.
		if (audioService != null && mergedPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				Playlist.checkConsistency();
				if(serviceList != mergedPlaylist) {
					if (!serviceList.matches(mergedPlaylist)) {
						return;
					}
					// The service list's index is kept when it points at the item the service is
					// on; otherwise the now-playing item is searched in the new list by value,
					// then by uri. Example: the service index is -1 and it plays uri X, which sits
					// at 5 in the new list, so 5 becomes the new current index; an index not valid
					// for the new list leaves its current index unchanged.
					int newIndex = serviceList.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex),
							audioService.getCurrentItem())) {
						final AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							newIndex = mergedPlaylist.indexOf(nowPlayingItem);
							if (newIndex == -1) {
								newIndex = mergedPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (mergedPlaylist.isValidIndex(newIndex)) {
						mergedPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// playlist.
				mergedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(mergedPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Updates the control bar from player broadcasts and ignores all of them unless the service
	 * holds this activity's playlist. State changes also redraw the list so its rows reflect the
	 * new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingOwnPlaylist()) {
				return;
			}
			if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
				intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				// The state extra is an enum name. Stopped resets position and buttons and blanks
				// a title that is not no_track; Paused starts the blinking label; Preparing shows
				// the new title with 0:00; Playing resyncs the whole bar.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						refreshControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
				}
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a text arriving while the player is stopped and
				// the label already shows something other than no_track blanks the label.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)) {
				// Reached only for ERROR, since TRACK_CHANGED has no handling; a present message
				// replaces the title.
				String errorMessage = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Handles playlist-manager results. A loaded or expanded playlist is taken from the manager's
	 * slot, given the stored repeat and shuffle modes, merged with the service's playlist, shown
	 * and, if the service had no playlist or held the old one, installed in the service.
	 * PLAYLIST_NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// local list; a service with no playlist counts as current.
				final boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio567797_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again at once; an expanded one is not, since
					// expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshControls();
					// A paused playlist of this screen restarts the blinking label, as on service
					// connect.
					if(audioService != null && isPlayingOwnPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if("com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio567797_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh progress stops once expansion reports back, even when no playlist
				// came with it.
				hideRefreshAction();
			} else if (!"com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lorrerel.rashed_almajid2.Audio567797.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// Of the error statuses only ERROR_EXPANDING changes the UI, by stopping the
					// refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if(!"com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private class DialogID {
		final static int TRACK_INFO = 2;
		final static int FETCHING_TRACK_INFO = 3;
	}

	/**
	 * These codes equal the context menu groups and the type values switched on in
	 * setSoundForTrack, which lets onRequestPermissionsResult map a request code back to a sound
	 * type.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS_ALARM = 3;
}
