/*
 * Runs one audio playlist screen: it binds to the playback service and the cache service, gets its
 * playlist from the playlist manager service, and mirrors playback state in the seek bar, time
 * labels, play/pause buttons and track rows. In onCreate, a playlist marked expandable is loaded
 * from a file or expanded by the manager; otherwise it is built straight from packaged resource
 * arrays. Manager results arrive as local broadcasts in PlaylistManagerReceiver, which installs
 * the new playlist, reconciles it with the service's copy and redraws the list; playback events
 * arrive in AudioServiceReceiver. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the activity's playlist and the service's. Context menu actions set ringtones
 * through a permission chain, fetch track info through a progress dialog that leads to an info
 * dialog, and drive downloads through the cache service. onStart binds services and registers
 * receivers, and onStop saves, unbinds and unregisters.
 */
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
 * The same instance is passed three times to PlaylistAdapter in refreshTrackList, so it serves as
 * the click listener for the transport buttons, the row click listener, and the builder of each
 * row's context menu.
 */
public class Audio567798
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Delay between seek bar updates. progressUpdater re-posts itself at this interval only while
	 * the service reports it is playing.
	 */
	private static final int PROGRESS_UPDATE_FREQ_MILLISECS = 1000;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Opening DLG_PROGRESS starts
	 * the metadata fetch for pendingItem, and when the fetch completes, showTrackInfo swaps it for
	 * DLG_TRACK_INFO.
	 */
	private static final int DLG_TRACK_INFO = 2;
	private static final int DLG_PROGRESS = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open info
	 * dialog, a metadata fetch in progress, the refresh spinner and the title text all survive
	 * recreation. STATUS_TEXT_KEY holds nowPlayingText.
	 */
	private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String STARTED_IN_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Name of the shared preferences file that getPrefs opens. Only the repeat and shuffle mode
	 * names are kept here, so they are shared with any other code that opens the same file name.
	 */
	private static final String AUDIO_PREFS = "com.lorrerel.rashed_almajid2.AudioActivity";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	/**
	 * These three keys go into the activity-private store from getPreferences, not into
	 * AUDIO_PREFS. Only the list index is read back, in refreshTrackList, to restore the scroll
	 * position.
	 */
	private static final String PLAYLIST_INDEX_PREF = "listIndex";
	private static final String PLAYLIST_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	/**
	 * PLAYLIST_KEY is the id given to every playlist this screen builds. PLAYLIST_FILENAME is the
	 * file the manager loads and saves. CACHE_FILENAME is merged into the shared cache each time
	 * the cache service connects.
	 */
	private static final String PLAYLIST_KEY = "Audio567798/playlist_1007913_841869_567798";
	private static final String PLAYLIST_FILENAME = "Audio567798_playlist.json";
	private static final String CACHE_FILENAME = "Audio567798_cache.dat";
	/**
	 * These codes serve as context menu group ids, as permission request codes and as
	 * pendingRequestCode values. onContextItemSelected, onRequestPermissionsResult and
	 * setRingtoneAfterPermission all switch on the same numbers. REQUEST_CODE_WRITE_SETTINGS is
	 * kept apart for the system settings screen result.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Group ids for the share and track-info context menu entries. The row index travels as the
	 * menu item id.
	 */
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;
	private static AndromoActivity.ParentReachabilityChecker parentLookup = new AndromoActivity.ParentReachabilityChecker();
	private int toolbarColor;
	/**
	 * -1 means no theme color has been chosen yet; onCreate replaces it with
	 * AppIdentity.getDefaultId. The value is passed on when the app name is used as fallback share
	 * text.
	 */
	private int themeColor = -1;
	private String nowPlayingText;
	/**
	 * Carry a ringtone request across the permission dialogs and the settings screen, where the
	 * original arguments are out of reach. -1 means nothing is pending, and both are reset to -1
	 * after every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneItem = -1;
	private boolean cacheBound;
	/**
	 * Set from PodcastPreferences each time the screen starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private Toast toast = null;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog renders
	 * them, and the bundle carries them over recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the row whose info is being fetched. If it is non-null when the state is
	 * saved, the restored activity treats the fetch as still running. currentTask is the running
	 * metadata task; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	AudioItem pendingItem;
	AudioInfoTask currentTask;
	/**
	 * A live stream whose uri equals this value skips the download in onPrepareDialog and is shown
	 * without metadata. Marked volatile so background tasks and the main thread see the same
	 * value.
	 */
	volatile String lastBadHtml;
	/**
	 * Both colors start from the same constant until applyThemeColors derives the active and the
	 * secondary color from the toolbar theme.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set as soon as a bind is requested, so onStart and playTrackAt do not
	 * request a second bind before onServiceConnected runs. onStop clears both flags only if the
	 * bind had completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1 meaning none.
	 * It is consumed by whichever of onServiceConnected or refreshTrackList first has both a
	 * playlist and a service.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareButtonShown = true;
	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so it posts to the main thread. Metadata callbacks
	 * use it to move UI work off background threads.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * If an expansion starts before the options menu exists, refreshSpinning records it so that
	 * onCreateOptionsMenu can start the spinner once refreshMenuItem is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item at all. It is true only for
	 * expandable playlists.
	 */
	private boolean needRefresh;
	private AudioCacheApi pendingCacheHandle;
	/**
	 * Runs when the bind to the playback service completes. It stores the service, redraws the
	 * controls, then settles which playlist is in use: the service keeps a matching non-empty
	 * playlist of its own, and otherwise receives this screen's playlist. Any pending auto-play is
	 * started last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service reference comes from serviceRef.get(), so it can be null, and every
			// later use checks audioService first.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

			serviceBound = true;

			refreshPlaybackUi();

			// A paused track belonging to this playlist makes the elapsed-time label blink as a
			// paused indicator.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist playbackPlaylist = audioService.getPlaylist();
				if (playbackPlaylist != null && playbackPlaylist.size() != 0)
				{
					// The service is playing a playlist, make sure
					// the active one matches.
					boolean samePlaylist = playlist.matches(playbackPlaylist);
					// A service playlist that is not this one is left untouched, so opening this
					// screen does not disturb audio from another playlist.
					if (samePlaylist)
					{
						// Use the service playlist.
						playlist = playbackPlaylist;
						// Resetting the retry count and turning off the service's auto-play means
						// a stale retry or auto-play state cannot start a track on its own after
						// the rebind.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(playbackPlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist, use the active one.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack takes precedence over autoPlayPending. Here the track starts
				// whatever the service was doing; refreshTrackList applies a stricter rule.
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
			// Icons are taken from saved preferences rather than from the service, so they match
			// what the options menu shows as checked.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Runs when the bind to the cache service completes. It selects the shared cache, merges this
	 * screen's session cache file into it, and then reconciles the cache against the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;

			// Set up the cache index file and the cache file for this session.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;

			// The cache handle belongs to the connection that has just ended, so it is dropped.
			pendingCacheHandle = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time label between visible and invisible. startBlinking and
	 * stopBlinking drive it when playback pauses or resumes.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (null != currentTimeView)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and the elapsed label. A position of -1 means
	 * no position, and the label then shows 0:00. The runnable stops re-posting itself once
	 * playback stops, so refreshPlaybackUi or a Playing broadcast must restart it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;

			int progress = audioService.getCurrentPosition();
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_FREQ_MILLISECS);
			}
		}
	};

	/**
	 * Builds share text from a row's tags. A title with any of album, artist and year gets them
	 * appended in brackets in that order, and a url is appended when hasUrl is true. For example,
	 * title Song, album A, year 2001 and no artist give "Song (A, 2001)". Without a title the uri
	 * alone is used. The result is always wrapped in the listening_to string, even when the item
	 * is null.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;
				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;
				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					text = text + " (";
					if (hasAlbum)
					{
						text = text + album;
						if (hasArtist)
						{
							text = text + ", " + artist;
						}
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasArtist)
					{
						text = text + artist;
						if (hasYear)
						{
							text = text + ", " + year;
						}
					}
					else if (hasYear)
					{
						text = text + year;
					}

					text = text + ")";
				}
				if (item.hasUrl())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Sets a ringtone, notification or alarm sound once external storage write permission is held.
	 * Without it, the method shows a rationale dialog or asks directly and returns; the grant then
	 * arrives in onRequestPermissionsResult with the same request code. With permission, it sets
	 * the sound at once and clears the pending request.
	 */
	private void setRingtoneAfterPermission(int requestCode, int menuItemId)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneItem = menuItemId;

		if (ContextCompat.checkSelfPermission(Audio567798.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio567798.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String str = getString(R.string.file_save_permission_request);
				showConfirmDialog(str, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the request code from
								// pendingRequestCode instead of capturing the argument.
								ActivityCompat.requestPermissions(Audio567798.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneItem = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneItem = -1;
					}
				});
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(Audio567798.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// A requestCode outside the three sound codes sets nothing but still clears the pending
		// fields below.
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				setItemAsSound(menuItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				setItemAsSound(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_SET_ALARM:
				setItemAsSound(menuItemId, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneItem = -1;
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILENAME, passing maxAge in milliseconds as the
	 * maximum age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
	 * one makes the receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.action.LOAD", null, Audio567798.this, Audio567798_PlaylistManager.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Completes a metadata fetch and may be called from a background task. currentTask and
	 * pendingItem are cleared at once, so a state save after this point does not restart the
	 * fetch, while the dialog swap is posted to the main thread.
	 */
	void showTrackInfo(AudioItem item, AudioResult metadata)
	{
		currentTask = null;
		pendingItem = null;

		if (mainHandler != null)
		{
			final AudioItem finalItem = item;
			final AudioResult finalMetadata = metadata;
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DLG_PROGRESS);
					String statusText;
					// A null result, or the same reference that AudioResult.empty() returns,
					// counts as no metadata. In that case only the row title and description are
					// shown, with no status block.
					if (finalMetadata != null && finalMetadata != AudioResult.empty())
					{
						String newLine = System.getProperty("line.separator");
						// A non-empty stream title is placed under the row title after a blank
						// line. A status value of 0 selects the offline text and any other value
						// the online text.
						trackInfoTitle = finalMetadata.getTitle().length() > 0 ? finalItem.title + newLine + newLine + finalMetadata.getTitle() : finalItem.title;
						statusText = getString(finalMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, finalMetadata.currentListeners, finalMetadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, finalMetadata.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners, finalMetadata.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, finalMetadata.bitrate);
					}
					else
					{
						trackInfoTitle = finalItem.title;
						statusText = "";
					}
					trackInfoShoutcast = statusText;
					// Artist, album and year are emptied so that values from an earlier dialog do
					// not show; onPrepareDialog hides empty sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;

					// A new dialog opens scrolled to the top; only a restored dialog reuses a
					// saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and tints it with the inactive color. SHUFFLE keeps the
	 * current drawable and tints it with the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color = -1;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					shuffleButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's playlist and the service's playlist can be separate objects, so the mode is
	 * written to each, then shown on the icon, saved to preferences, and optionally reported in a
	 * toast. A null or empty toastMessage shows nothing, which is how menu selections skip the
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// We're shuffling, advance to a random track.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				// The playlist in the Audio Service is not on the
				// same track as the active playlist, so shuffle it
				// separately.
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Save the new shuffle mode to preferences for when the user
		// comes back to this activity.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				// commit writes synchronously, so a getSavedShuffleMode call right after this one
				// already sees the new mode.
				editor.commit();
			}
			prefs = null;
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}

		return;
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable. OFF
	 * is tinted with the inactive color; ONE_TRACK and ALL_TRACKS end with the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color = -1;
			switch (mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					int repeatPrimaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(repeatPrimaryColor);
					color = activeColor;
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					repeatButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service copy is changed through setRepeatMode and the activity's playlist by its field.
	 * The mode is then saved to AUDIO_PREFS so that the next visit and the options menu checkmarks
	 * agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Save the new repeat mode to preferences for when the user
		// comes back to this activity.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
			prefs = null;
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}

		return;
	}

	/**
	 * Both buttons share okListener, which tells them apart by the button argument. cancelListener
	 * covers dismissal by back or an outside touch, so every path can clear the pending ringtone
	 * state.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(Audio567798.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when play is true and the service is playing this screen's
	 * playlist; otherwise the play button shows. Both views are looked up lazily and cached in
	 * their fields.
	 */
	private void updatePlayPauseButtons(boolean play)
	{
		boolean isCurrentTrack = play && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isCurrentTrack)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isCurrentTrack)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False whenever the cache service is unbound or the name is null or empty. Otherwise the
	 * result depends on whether the path returned by the service exists on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewHtml(String itemUri)
	{
		boolean newHtml = itemUri != null && !itemUri.equals(lastBadHtml);
		return newHtml;
	}

	/**
	 * Used when Settings.System.canWrite is false. After the user confirms, the system
	 * write-settings screen opens for this package. onActivityResult then re-enters
	 * setRingtoneAfterPermission with the pending values if access was granted.
	 */
	private void setRingtoneAfterSettingsPermission(int requestCode, int menuItemId)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneItem = menuItemId;
		String str = getString(R.string.write_settings_permission_request);
		showConfirmDialog(str, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneItem = -1;
			}
		});
	}

	/**
	 * Syncs the playlist in the audio service with a newly loaded copy.
	 */
	private void setPlaylistFromService(Playlist newPlaylist)
	{
		// If the service holds the same object, only its player state is copied before it is
		// handed back. If the service holds a different playlist that does not match, the method
		// returns without handing over newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// When the service holds another copy of this playlist, its current track is
				// carried over to the new copy. A list that is not the same playlist stays the
				// service's, untouched.
				if (servicePlaylist != newPlaylist)
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the item is looked up in the new copy, first
					// as an item and then by uri. For example, if the service sits at index 3 but
					// is playing a track now stored at index 5, the new copy gets index 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets the row adapter show the correct play or pause
				// state for the reloaded list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace the text on screen instead of
	 * queueing several toasts.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
		{
			return;
		}
		if (toast == null)
		{
			toast = Toast.makeText(Audio567798.this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void applyThemeColors(int color)
	{
		// A color of -1 means the active color should come from the text color of the toolbar
		// theme. If that theme cannot be resolved, the previous activeColor stays. The inactive
		// color is derived as the secondary text color against the active one.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(Audio567798.this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio567798.this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;

		int themeId = ThemeUtils.resolveResourceId(Audio567798.this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio567798.this, themeId), activeColor);
		}

		// The transport buttons and labels get the active color. The shuffle and repeat indicators
		// start inactive until updateShuffleIcon and updateRepeatIcon tint them by mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that storage is mounted, that there is a playlist, that the index is
	 * valid, that the row is not a live stream, and for ringtones that the device has voice
	 * service. Each failure shows a long toast. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the sound type, and reports back through SetRingtoneReceiver.
	 */
	private void setItemAsSound(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String account = getSoundTypeName(type);
			final String msg = getString(R.string.unable_to_set_no_external_storage, account);
			Toast.makeText(Audio567798.this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(Audio567798.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(itemIndex))
		{
			audioItem = playlist.getItem(itemIndex);
		}

		if (null == audioItem)
		{
			Toast.makeText(Audio567798.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{
			String account = getSoundTypeName(type);
			Toast.makeText(Audio567798.this, getString(R.string.unable_to_set_live_stream, account), Toast.LENGTH_LONG).show();
			return;
		}

		// Don't set ringtone if there is no voice capability and
		// we were trying to set the ringtone.
		if (!hasVoiceService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(Audio567798.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(Audio567798.this, SetRingtoneService.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTotalTimeText(String text)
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

	/**
	 * Moves the playlist cursor before reading the row from the adapter. The method does nothing
	 * more if the row is missing or the service is unbound. It then hands the playlist to the
	 * service and sends a play intent carrying the index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = (AudioItem) adapter.getItem(index);
		}
		if (audioItem == null)
		{
			return;
		}

		if (audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, Audio567798.this, audioService.getClass());
		intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
		startService(intent);

		// Clearing the cached view makes the next setTrackTitleText look the title view up again.
		trackTitleView = null;

		// If the service is not bound yet, the same play intent is used for the bind, and
		// onServiceConnected redraws the controls. Otherwise they are redrawn now.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text)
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
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id = -1;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState keeps it and
	 * refreshPlaybackUi can tell whether a real title is shown.
	 */
	private void setTrackTitleText(String text)
	{
		nowPlayingText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * The playlist template is handed to the manager through setCurrentPlaylist before the service
	 * starts, since the intent carries only resource ids and the file name. The spinner runs until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist()
	{
		// The application context is used, so the service request does not depend on this activity
		// instance. Saved shuffle and repeat modes are put into the template, so the expanded
		// playlist starts with the user's choices.
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567798_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_KEY;
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.activityClassName = getClass().getName();

		final Playlist.PlaylistExpander fExpander = expander;
		Audio567798_PlaylistManager.setCurrentPlaylist(fExpander.build());

		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567798_track_files);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567798_track_titles);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567798_track_descriptions);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567798_track_types);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
		// call savePlaylist itself.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Runs whenever the cache service or a new track list arrives; the task itself skips the work
	 * while either is missing.
	 */
	private void syncCache()
	{
		// A previous sync is cancelled before a new one starts. doInBackground checks isCancelled
		// between rows, and onPostExecute ignores a cancelled result, so an older sync cannot
		// redraw over a newer one.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist. It then reconciles the
	 * cache, restores the scroll position saved by savePlaybackPosition, and handles pending
	 * auto-play.
	 */
	private void refreshTrackList()
	{
		if (null == recyclerView)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567798);

			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		syncCache();
		// This is the activity-private store where savePlaybackPosition writes, not AUDIO_PREFS.
		// With nothing saved, the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(PLAYLIST_INDEX_PREF, 0);

			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(index);
			}
			prefs = null;
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play here starts only if the service is stopped, or paused on another
				// playlist, so a track this playlist is already playing is not restarted.
				// autoPlayPending is cleared whether or not playback started.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
	}

	/**
	 * Reads the repeat mode from AUDIO_PREFS, with OFF when nothing is stored. An unknown stored
	 * name makes valueOf throw IllegalArgumentException. The playlist, the service and finally OFF
	 * are tried only if no mode was read.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// Get repeat mode from preferences.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
		{
			// Set the repeat mode.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF,
					Playlist.RepeatMode.OFF.name()));
			prefs = null;
		}

		if (mode == null)
		{
			// If we couldn't get a saved repeat mode, use 
			// the active playlist instead.
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				// If we couldn't use the active playlist, 
				// use the one in the service as a last resort.
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					// If we still couldn't get a saved repeat mode, 
					// default to OFF.
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getSavedRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
			prefs = null;
		}
		if (mode == null)
		{
			// Couldn't get shuffle mode from the preferences,
			// use the active playlist instead.
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				// Couldn't get the shuffle mode from the active
				// playlist, try getting it from the service.
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					// Default to sequential if all else fails.
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 for no fully visible row turned into 0. When a
	 * playlist exists, it also stores the player state name and the current index. It runs from
	 * onPause and before a manual refresh, so the list reopens where it was.
	 */
	void savePlaybackPosition()
	{
		if (null != layoutManager)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means "no items in view" so just
			// start back at position 0.
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PLAYLIST_INDEX_PREF, index);
					if (playlist != null)
					{
						editor.putString(PLAYLIST_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
				prefs = null;
			}
		}
		return;
	}

	/**
	 * The playlists are compared with Playlist.matches, so an equivalent copy of this playlist in
	 * the service counts as a match.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean match = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
		return match;
	}

	/**
	 * From API 23 the system grants write-settings access per app, and Settings.System.canWrite
	 * reports it. Earlier versions have no such check, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (Settings.System.canWrite(Audio567798.this))
			{
				return true;
			}

			// No ability to change system settings.
			return false;
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as voice-capable. Only PHONE_TYPE_NONE reports a device
	 * without voice, such as a Wi-Fi-only tablet.
	 */
	private boolean hasVoiceService()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean voice = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return voice;
	}

	/**
	 * Expands the refresh item's action view as a spinner. Without the menu item, refreshSpinning
	 * records the request so that onCreateOptionsMenu can replay it.
	 */
	void showRefreshAction()
	{
		refreshSpinning = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Re-finds the seek bar on each call because onStop clears it. When the service plays this
	 * playlist, the method enables seeking, fills position, duration and title from the service,
	 * and restarts the progress updater while playing. Otherwise it resets all controls to the
	 * no-track state and redraws the rows.
	 */
	private void refreshPlaybackUi()
	{
		// Manage scrubber bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced when nothing meaningful is shown, so a title
					// already set by a broadcast is not overwritten with older service text.
					if (trackTitleView == null || nowPlayingText == null || nowPlayingText.equals(getString(R.string.no_track)))
					{
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					progress = audioService.getDuration();
					if (progress != -1)
					{
						setTotalTimeText(TimeFormatter.format(progress));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_FREQ_MILLISECS);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags count. The label follows the drag even when this
						// playlist is not playing, but seekTo is called only for this screen's
						// playlist.
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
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
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through setCurrentPlaylist, since the intent carries only the
	 * file name.
	 */
	private void savePlaylist()
	{
		// The manager answers with PLAYLIST_SAVED, which the receiver accepts without acting on
		// it.
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.action.SAVE", null, Audio567798.this, Audio567798_PlaylistManager.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio567798_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startBlinking()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * The label is made visible again after the timer stops, so it cannot stay hidden in the off
	 * half of a blink. Nothing happens while the label has not been found.
	 */
	void stopBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row that no longer has a place in the list, are ignored.
		if (position < 0) return;

		playTrackAt(position);

		String eventName = getAnalyticsEventName();
		String listenStatus = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index, which
	 * onContextItemSelected decodes. The ringtone entry also requires voice service, and the
	 * track-info entry requires a non-null row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		if (null != playlist && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_ITEM_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasVoiceService())
			{
				menu.add(REQUEST_CODE_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(REQUEST_CODE_SET_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(REQUEST_CODE_SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(MENU_ITEM_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio567798_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio567798.parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Runs when the user returns from the system write-settings screen. The resultCode is
			// not checked; the permission is queried again, and the pending sound is set only if
			// both pending fields are still set.
			case REQUEST_CODE_WRITE_SETTINGS:
				boolean haveSettingsPermission = canWriteSettings();
				if (haveSettingsPermission)
				{
					if (pendingRequestCode != -1 && pendingRingtoneItem != -1)
					{
						setRingtoneAfterPermission(pendingRequestCode, pendingRingtoneItem);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneItem = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		// Play hands this screen's playlist to the service and starts the playlist's current
		// index, or 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				final Intent intent = new Intent(audioService.getPlayAction(), null, Audio567798.this, audioService.getClass());
				final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getAnalyticsEventName();
				String listenStatus = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio567798.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio567798.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service only while it plays this playlist.
			// Otherwise they move this playlist's cursor and redraw the rows, so the next play
			// starts from the new position.
			if (isPlayingThisPlaylist())
			{
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio567798.this, audioService.getClass());
				startService(previousIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio567798.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio567798.this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio567798.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle toggle reads the saved mode rather than the playlist field, so the
			// button and the options menu agree.
			Playlist.ShuffleMode mode = getSavedShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				String toastMsg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
			}
			else
			{
				String toastMsg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves the repeat mode one step through the cycle OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, and the toast names the new mode.
			Playlist.RepeatMode mode = getSavedRepeatMode();
			String toastMsg;
			switch (mode)
			{
				case ALL_TRACKS:
					toastMsg = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
					break;
				case OFF:
					toastMsg = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
					break;
				case ONE_TRACK:
					toastMsg = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The row index arrives as the item id. An id of -1 is not a row from
		// onCreateItemContextMenu, so it goes to the superclass.
		int position = menuItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == MENU_ITEM_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					item.type.isLiveStream();
					// Only pendingItem is set here. onPrepareDialog for DLG_PROGRESS picks it up
					// and starts the fetch that suits its type.
					pendingItem = item;
					showDialog(DLG_PROGRESS);
				}
			}
			return true;
		}
		boolean trackEvent = false;
		switch (groupId)
		{
			case REQUEST_CODE_SET_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(REQUEST_CODE_SET_RINGTONE, position);
					}
					else
					{
						setRingtoneAfterSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
					}
					return true;
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(REQUEST_CODE_SET_NOTIFICATION, position);
					}
					else
					{
						setRingtoneAfterSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
					}
					return true;
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneAfterPermission(REQUEST_CODE_SET_ALARM, position);
					}
					else
					{
						setRingtoneAfterSettingsPermission(REQUEST_CODE_SET_ALARM, position);
					}
					return true;
				}
				break;
			case MENU_ITEM_SHARE:
				if (shareMenuEnabled)
				{
					String msg;
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String title = formatNowPlaying(item);
							if (title.length() == 0)
							{
								title = getString(R.string.listening_to, AppIdentity.getAppName(Audio567798.this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							// Add data to the intent, the receiving app will decide
							// what to do with it.
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
						{
							Toast.makeText(Audio567798.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						msg = getString(R.string.error_no_playlist);
						Toast.makeText(Audio567798.this, msg, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				// Download the track and play it once it's cached.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that differ only in extras would otherwise be merged by
						// the system, and an older track index or load intent could be reused.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX", Audio567798_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
						}
						Intent loadIntent = Audio567798_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// The play intent carries a second PendingIntent that reloads
						// PLAYLIST_FILENAME through the manager, along with the playlist id and
						// the manager's action prefix, so the service can rebuild the playlist
						// when the download completes.
						playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoPlayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise the same request
						// goes out as a DOWNLOAD intent with auto-play on, and the cache service
						// starts if needed.
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false, true, autoPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						trackEvent = true;
					}
				}
				break;
			case 12:
				// Download the track without playing it.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Queues the download without starting playback. The intent fallback sets
						// AUTOPLAY to false for the same reason.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(item.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without one, the selection falls
				// through to the final return.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(position);
				trackEvent = true;
				break;
			case 16:
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing. Other rows fall through to the final return with no effect.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18:
				// Rewind the track to the start.
				if (audioService != null && playlist != null)
				{
					// For the current track of the service's playlist, playback seeks to 0 and the
					// cached progress is zeroed. Any other row only has its cached progress reset,
					// which needs the cache service. Rows are redrawn so progress bars reflect the
					// rewind.
					boolean rewound = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						rewound = true;
					}
					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Delete the cached file.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// A bound service deletes the cached file directly; otherwise a DELETE
						// intent carries the uri to the cache service.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(item.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", item.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		if (trackEvent)
		{
			String eventName = getAnalyticsEventName();
			String listenStatus = getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		// The superclass is expected to have set the content view before the findViewById calls
		// below.
		super.onCreate(bundle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio567798_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The control bar is inflated from the stub with NO_ID, so its root keeps the id
			// declared in its layout. onToolbarSwatchReady looks it up by R.id.music_controls to
			// color it.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View viewScroll = viewStub.inflate();

			if (viewScroll == null)
			{
				viewStub.setVisibility(View.GONE);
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// Get a handle to the RecyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improve layout performance by specifying that "changes in content
		// don't change the layout size of the RecyclerView".
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppIdentity.getDefaultId(this);
		}

		boolean startingService = false;
		if (bundle != null)
		{
			// A restored bundle brings back the dialog and title state. A non-null pendingItem
			// means a metadata fetch was running, and startingService makes the playlist load
			// below use a max age of zero.
			showingTrackInfo = bundle.getBoolean(SHOW_TRACK_INFO_KEY);
			lastBadHtml = bundle.getString(BAD_HTML_KEY);
			pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingItem != null)
			{
				startingService = true;
			}

			trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			nowPlayingText = bundle.getString(STATUS_TEXT_KEY);
			if (nowPlayingText != null)
			{
				setTrackTitleText(nowPlayingText);
			}
			refreshSpinning = bundle.getBoolean(STARTED_IN_PROGRESS_KEY);
			needRefresh = bundle.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the launching intent asked for no track to auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Load the saved playlist, or build it from the packaged
		// resources if it can't be expanded.
		if (!Audio567798_PlaylistManager.isLoadingOrExpanding(Audio567798.this))
		{
			// An expandable playlist is loaded from its saved file, with a max age of 86400000 ms
			// (24 hours), and the refresh item is enabled. A restored dialog or a running fetch
			// uses a max age of zero instead. A non-expandable playlist is built at once from the
			// resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio567798_track_types, R.array.Audio567798_track_files);

			if (playlistExpandable)
			{
				long maxAge = (showingTrackInfo || startingService) ? 0L : 86400000L;
				needRefresh = true;
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_KEY;
				expander = expander.fromResources(this, R.array.Audio567798_track_files, R.array.Audio567798_track_titles
						, R.array.Audio567798_track_descriptions, R.array.Audio567798_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.activityClassName = getClass().getName();

				playlist = expander.build();

				refreshTrackList();
			}
		}
		else
		{
			// The manager is already working, so its result broadcast is awaited. On a fresh
			// launch, expandability and the refresh item are recomputed; on recreation, they come
			// from the bundle. The spinner runs only while the manager is expanding.
			if (bundle == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio567798_track_types, R.array.Audio567798_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio567798_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayoutForHelper = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayoutForHelper);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dlgID)
	{
		switch (dlgID)
		{
			case DLG_TRACK_INFO:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset. Both OK and cancel clear
				// showingTrackInfo, so the dialog is not reopened after recreation.
				trackInfoView = LayoutInflater.from(Audio567798.this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Audio567798.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int n)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						}).create();

			case DLG_PROGRESS:
				ProgressDialog progress = new ProgressDialog(Audio567798.this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the running metadata task and drops pendingItem, so no info
				// dialog appears later. If no task is running, the dialog just closes.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DLG_PROGRESS);
						}
					}
				});
				return progress;
		}

		return super.onCreateDialog(dlgID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar, or removed when sharing is turned off.
		if (shareButtonShown)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only while needRefresh is true. A spinner requested before the
		// menu existed is started here.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the fetch stops its callback from acting on a destroyed activity. Clearing
		// audioService stops other callbacks from using the service after teardown.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = true;
		switch (menuItem.getItemId())
		{
			// With a prepared service, the share text is its now-playing text wrapped in
			// listening_to, unless that text is empty or the no-track text, followed by the
			// current item's url. Without one, the playlist's current row is formatted by
			// formatNowPlaying. Empty text becomes the app name.
			case R.id.share:
				String title = "";
				if (audioService != null && audioService.isPrepared())
				{
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						title = getString(R.string.listening_to, title);
					}
					else
					{
						title = "";
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUrl())
					{
						if (title.length() > 0)
						{
							title = title + " ";
						}
						title = title + item.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem item = playlist.getCurrentItem();
						title = formatNowPlaying(item);
					}
				}
				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, AppIdentity.getAppName(Audio567798.this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Add data to the intent, the receiving app will decide
				// what to do with it.
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

				String eventName = getAnalyticsEventName();
				String listenStatus = getActivityTitleForAnalytics();

				break;
			// The shuffle and repeat entries leave handled false, so the superclass still sees the
			// selection after the mode changes. The repeat entries change nothing without a
			// playlist.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				// Don't have any audio items.
				Toast.makeText(Audio567798.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio567798.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(menuItem))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs after super.onPause so that the scroll position and current index are stored
		// whenever the screen leaves the foreground.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dlgID, Dialog dialog)
	{
		// Each section of the info dialog (artist, album, year, stream status, description) shows
		// its heading, divider and text only when its string is non-empty; otherwise all three are
		// hidden. This keeps empty sections from leaving gaps.
		super.onPrepareDialog(dlgID, dialog);

		if (dlgID == DLG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View artistHeadingView = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null)
					{
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = (View) trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null)
					{
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = (View) trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null)
					{
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null)
					{
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = (View) trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = (View) trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so that it runs after the description has been
							// laid out. Scrolling earlier would clamp to a shorter content height
							// and lose a restored offset.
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
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null)
					{
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dlgID == DLG_PROGRESS)
		{
			// The progress dialog only exists to fetch info for pendingItem. With nothing pending
			// it is removed, with a failure toast, on a later main loop pass rather than inside
			// this callback.
			final AudioItem item = pendingItem;
			if (item == null)
			{
				if (mainHandler != null)
				{
					mainHandler.post(new Audio567798TrackInfoErrorRunnable(this));
				}
				return;
			}

			// A live stream is fetched with a Downloads task only when its uri differs from
			// lastBadHtml. Otherwise info is shown at once without metadata.
			if (item.type.isLiveStream())
			{
				boolean isNewHtml = isNewHtml(item.uri);
				if (isNewHtml)
				{
					pendingItem = item;
					Downloads currentTask = new Downloads(new Audio567798DownloadResultCallback(this, item));
					this.currentTask = currentTask;
					currentTask.execute(item.uri);
				}
				else
				{
					showTrackInfo(item, AudioResult.empty());
				}
			}
			else
			{
				pendingItem = item;
				LoadListener callback = new Audio567798TrackInfoLoadListener(this, item);

				if (item.isAsset())
				{
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
					currentTask = assetMetadataTask;
					try
					{
						String assetFile = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						String assetPath;
						// The playlist folder is joined with a slash. For example, folder tracks
						// and file a.mp3 give tracks/a.mp3, while a null or empty folder leaves
						// a.mp3 as is.
						if (assetFolder != null && !"".equals(assetFolder))
						{
							assetPath = assetFolder + "/" + assetFile;
						}
						else
						{
							assetPath = assetFile;
						}
						assetMetadataTask.execute(getAssets().openFd(assetPath));
					}
					catch (IOException e1)
					{
						// If the asset can't be opened, the request is dropped and the item is
						// shown without its tags.
						e1.printStackTrace();

						currentTask = null;
						pendingItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Audio567798ShowTrackInfoRunnable(this, item));
						}
					}
				}
				else
				{
					FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
					currentTask = fileMetadataTask;
					fileMetadataTask.execute(item.uri);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the saved modes each time the menu is shown, so
		// selections made through the indicator buttons show up here too.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int index = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(index);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case OFF:
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatItemId);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		// Each grant sets the row saved in pendingRingtoneItem. A denial does nothing, and codes
		// this screen does not own go to the superclass. The pending fields are cleared in every
		// case.
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneItem = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. After an EXPANDED status the
		// expansion is repeated, and after a SAVED status the file is reloaded with a 24-hour max
		// age. Any other status means the manager is busy or failed, and nothing is started.
		if (!playlistExpandable)
		{
			return;
		}

		AdHelper.refresh();

		PlaylistStatus status = Audio567798_PlaylistManager.getStatus(Audio567798.this);
		switch (status)
		{
			case EXPANDED:
				expandPlaylist();
				break;
			case SAVED:
				loadPlaylist(86400000L);
				break;
			default:
				// Do nothing.
				break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being kept for a configuration change. onPause resets the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A fetch still running is saved through its item, so the restored activity can run it
		// again.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		savedInstanceState.putString(BAD_HTML_KEY, lastBadHtml);
		savedInstanceState.putBoolean(SHOW_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog view because trackInfoScrollY changes
			// only here and in showTrackInfo.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(STARTED_IN_PROGRESS_KEY, refreshSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, nowPlayingText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is refreshed from preferences on every start.
		playerMode = PodcastPreferences.getPlayerType(Audio567798.this);
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				// The playback service is bound with a START intent. Results arrive in
				// onServiceConnected, and serviceBinding keeps a second bind from being requested
				// meanwhile.
				Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The three receivers are registered with the local broadcast manager on start and removed
		// in onStop. Playback, ringtone and playlist events are therefore handled only while the
		// screen is started.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The controls are redrawn now because onStop cleared the cached seek bar and title views.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes of the same file cannot overlap.
		if (playlistExpandable && !Audio567798_PlaylistManager.isSavingOrExpanding(Audio567798.this))
		{
			savePlaylist();
		}
		if (null != cacheSyncTask)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Each flag is cleared right after unbinding, so the next onStart binds again.
		// serviceBinding is cleared as well, so a new bind is not blocked.
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (null != audioServiceReceiver)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != setRingtoneReceiver)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (null != playlistManagerReceiver)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These view references are dropped so that the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int status, int themeId)
	{
		// A status of -1 means no toolbar color is available, and the control bar keeps its
		// background. The colors are still reapplied with themeId.
		if (status != -1)
		{
			toolbarColor = status;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeId);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives results from the playlist manager. On load or expand, the new playlist gets the
	 * saved modes, is synced with the service, and is shown. Only ERROR_EXPANDING changes the UI,
	 * by stopping the spinner. An unrecognized status string makes valueOf throw.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced. It is true when the service is bound and
				// either has no playlist or holds one matching the old playlist; in that case the
				// new copy is handed over again after the sync.
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio567798_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Preferences override the modes stored in the file, so the user's last choice
					// wins over the saved playlist.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);

					refreshTrackList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// The merged playlist, with the saved modes and the service's current index,
					// is written back to the file at once.
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file exists, so the playlist is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio567798_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistFromService(playlist);

					refreshTrackList();

					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager produced no playlist.
				hideRefreshAction();
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lorrerel.rashed_almajid2.Audio567798.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat)
					{
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives playback broadcasts from the service. A broadcast is ignored unless the service is
	 * playing this screen's playlist, so another playlist's events cannot change these controls.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				// Ignore messages about other playlists.
				return;
			}

			if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");

				int playerType = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the new title and the pause button and resets progress.
					// Playing redraws the controls, which restarts the progress updater. Paused
					// starts the blinking label. Stopped resets everything and blanks a real
					// title.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					case Stopped:
						if (null == seekBar)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each row's play or pause marker
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action))
			{
				if (null != seekBar)
				{
					// Only applied while the seek bar is cached; a missing extra moves it to 0.
					int position = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. Text that arrives after playback stopped
				// blanks the title if a real title was shown, matching the Stopped case.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track)))
							{
								nowPlaying = "";
							}
						}
					}
				}

				setTrackTitleText(nowPlaying);
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error message replaces the title so the failure is visible in the
					// control bar.
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist and with files on disk, off the
	 * main thread. It returns whether any record changed, and onPostExecute then redraws the rows.
	 * It reads the activity's fields directly, so it can see them change while it runs.
	 */
	final class CacheSyncTask
		extends AsyncTask<Object, Void, Object>
	{

		Audio567798 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist activePlaylist = activity.playlist;
			boolean changed = false;

			if (activePlaylist != null && activity.audioCacheService != null)
			{
				// When caching is off, downloaded records are cleared even if their files exist.
				boolean saveCacheFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// The service's current item is used only when it plays this playlist.
					// Otherwise a placeholder from AudioItem.empty() stands in for the active
					// item.
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem activeItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						boolean active = item.matches(activeItem);

						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// A record flagged downloaded keeps the flag only while caching is on
							// and its file exists. A DOWNLOADED state without the flag gets the
							// flag if the file exists, and otherwise falls back to NONE.
							if (cacheItem.downloaded)
							{
								// A saved item is only valid if its file still exists.
								if (!(saveCacheFiles && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (saveCacheFiles && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only with auto-download on, and only
							// when they are downloadable and not live streams.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								// Only download non-live streams.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !active))
							{
								// The item is no longer playing.
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The active row is marked STREAMING or PLAYING while the service plays
						// and PAUSED while it is paused. In any other service state, continue
						// skips it without marking a change.
						if (samePlaylist && active)
						{
							AudioCacheService service;
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								service = activity.audioCacheService;
								if (activity.audioService.isStreaming())
								{
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								service = activity.audioCacheService;
								newState = CacheItem.CacheState.PAUSED;
							}
							service.setStatus(uri, newState);
							changed = true;
						}
					}
				}
				else
				{
					// Without a playback service, only the downloaded state is reconciled. A
					// record whose file is still valid is skipped; every other tracked record is
					// marked as changed.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;
						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded)
							{
								if (saveCacheFiles && activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setDownloaded(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (saveCacheFiles && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task, an unchanged cache or a missing list view leaves the rows as they
			// are.
			boolean changed = result != null && (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}
