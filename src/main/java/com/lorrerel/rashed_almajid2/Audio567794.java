/*
 * Shows one audio playlist in a RecyclerView with a control bar, and drives playback through a
 * bound AudioService and download state through a bound AudioCacheService. The playlist either
 * comes from Audio567794_PlaylistManager, which is started with load, expand and save intents and
 * answers through local broadcasts, or is built straight from resource arrays when it is not
 * expandable. Playback events come back through AudioServiceReceiver broadcasts and update the
 * seek bar, time labels, title, play/pause buttons and a blinking time label for the paused state.
 * Shuffle and repeat modes are kept in shared preferences and applied to both the local playlist
 * and the service's copy. Bindings and receivers are made in onStart and released in onStop, and
 * row context menus start track info lookups, ringtone setting with permission prompts, sharing
 * and cache actions.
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
 * Acts as the click listener for every control-bar button, and as the adapter's row click and row
 * context-menu source, so all user input is routed through onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio567794 extends AndromoActivity implements View.OnClickListener
	, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	private static boolean enabled = true;
	/**
	 * One checker shared by all instances; isParentReachable passes it this activity and the key
	 * "material".
	 */
	private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO shows a progress dialog whose
	 * onPrepareDialog starts the metadata fetch, and DIALOG_TRACK_INFO shows the fetched result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	private boolean retaining;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation is requested before the options menu has created refreshItem;
	 * onCreateOptionsMenu replays the request once the item exists.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
	 * playlist can be expanded from resources.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. It is saved across recreation, and onPrepareDialog
	 * only fills the dialog when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * These four flags gate which entries onCreateItemContextMenu adds and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. Receivers compare it
	 * with the no_track string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * consumed once, by refreshList or onServiceConnected, whichever finds both a playlist and a
	 * service first.
	 */
	private int autoPlayTrack = -1;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private Playlist playlist;
	int appId = -1;
	private int toolbarColor;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and row index kept across permission
	 * prompts and the system settings screen. -1 in either means nothing is pending.
	 */
	private int pendingType = -1, pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheApi;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	private ImageButton playButton, pauseButton;
	/**
	 * A single Toast is reused, so each new message replaces the text of the one already shown.
	 */
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. fillTrackInfo writes them, onSaveInstanceState and
	 * onCreate carry them across recreation, and onPrepareDialog reads them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up. It is saved as a parcelable so that, after recreation,
	 * onCreate passes a zero max age to the playlist load.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and showTrackInfo clears it.
	 */
	AudioInfoTask infoTask;
	/**
	 * Compared against a stream uri by isNewHtml; a live stream's metadata is only fetched when
	 * the uri differs from this value.
	 */
	volatile String lastHtml;

	/**
	 * Starting tint colours; applyColors replaces both from the theme or the toolbar swatch before
	 * the indicators use them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Used to mark the paused state: each tick shows or hides the current-time label, and
	 * stopBlink stops it and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. Each run reposts itself only if isPlaying()
	 * is still true, so polling ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when no position is known; the label then shows
				// "0:00" while the bar still receives -1.
				if (position != -1) {
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				} else {
					seekBar.setProgress( position );
					setCurrentTime( "0:00" );
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed( progressRunnable, 1000 );
				}
			}
		}
	};

	/**
	 * serviceBinding marks a bindService call still waiting for its connection, so onStart does
	 * not bind a second time; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * On connect this reconciles the playlists, refreshes the UI and consumes any pending
	 * autoplay, so it must run before playback commands that rely on audioService.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object, which is read through
			// serviceRef.get() and cast.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// resume blinking if the service is paused on this playlist
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Nothing is handed over when the service already holds a different, non-matching
			// playlist, so another screen's playback is left running.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// the service has no playlist yet, so hand it ours
					audioService.setPlaylist( playlist );
					// Every handover of a playlist also zeroes the service's retry counter and
					// turns its autoplay off; the same pair follows setPlaylist throughout this
					// class.
					audioService.retryCount = 0;
					audioService.setAutoPlay( false );
				} else if (playlist.matches( audioServicePlaylist )) {
					// adopt the service's copy of the same playlist
					playlist = audioServicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay( false );
					// The adapter gets the service's copy so that row highlights follow the object
					// the service actually advances.
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist( audioServicePlaylist );
					}
				}
				// autoPlayTrack is reset to -1 after use, so the launching intent's track starts
				// only once even if the service reconnects.
				if (autoPlayTrack >= 0) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
			// Indicators are drawn from saved preferences rather than from the service, so they
			// show what the user chose last.
			setShuffleIndicator( getSavedShuffleMode() );
			setRepeatIndicator( getSavedRepeatMode() );
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared "audio_cache.dat" file and calls mergeAndDelete with
	 * this activity's own cache file name, then starts a CacheSyncTask so row states match the
	 * files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audio567794_cache.dat" );
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio567794.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Handles the playback service's local broadcasts. Every broadcast is ignored unless this
	 * activity's playlist matches the one the service holds.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals( action )) {
				final String stateName = intent.getStringExtra( "com.lorrerel.rashed_almajid2.extra.STATE" );
				final int playerTypeIndex = intent.getIntExtra( "com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0 );
				// stateName must be the name of a PlaybackState constant; Enum.valueOf throws on
				// null or unknown names.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayControls( true );
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayControls( true );
						stopBlink();
						break;
					}
					case Paused: {
						updatePlayControls( false );
						if (blinker != null) {
							blinker.start();    // blink to indicate paused
						}
						break;
					}
					case Stopped: {
						// seekBar is nulled in onStop, so it is looked up again before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById( R.id.seekbar );
						}
						if (seekBar != null) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						updatePlayControls( false );
						stopBlink();
						// The title is blanked only when it is not already the no_track text, so a
						// "no track" label is kept.
						if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
							setTrackTitle( "" );
						}
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so their playing or paused marks
				// follow the service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals( action )) {
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra( "com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPosition );
					setCurrentTime( TimeFormatter.format( seekPosition ) );
				}
			} else if ("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals( action )) {
				// nothing to do for track changes
			} else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
				String nowPlayingText = intent.getStringExtra( "com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT" );
				// An empty now-playing text becomes the no_track string. A real text arriving
				// while the service is stopped and a non-no_track title is showing becomes blank
				// instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString( R.string.no_track );
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals( getString( R.string.no_track ))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle( nowPlayingText );
			} else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals( action )) {
				// A null message leaves the current title in place.
				final String errorMessage = intent.getStringExtra( "com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE" );
				if (errorMessage != null) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	/**
	 * Runs on a background thread and makes each playlist item's cache record agree with the files
	 * on disk and with the service's playback state. It returns whether any record changed, and
	 * onPostExecute redraws the list only in that case. It reads the activity's fields directly,
	 * so the activity must be set before execute().
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		Audio567794 activity;

		@Override
		protected Object doInBackground(Object... params) {
			// Becomes true whenever a record is changed, and is returned as the task result.
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both cache settings are read once per run and applied to every item.
				final boolean cachingEnabled = CacheSettings.isCacheEnabled();
				final boolean syncOnWifi = CacheSettings.isAutoDownloadEnabled();
				// With a bound playback service the task also fixes play-state marks; without one
				// it only reconciles download flags, in the branch below.
				if (activity.audioService != null) {
					final boolean playingPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );
					// When the service is playing another playlist, an empty item stands in as the
					// current item for the matches() checks below.
					final AudioItem currentAudioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks isCancelled() on each item, so onStop's cancel ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem( i );
						// Null items are skipped, so a gap in the playlist does not stop the scan.
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						final boolean isCurrentItem = audioItem.matches( currentAudioItem );
						if (activity.audioCacheService.isTracked( url )) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							// A record flagged downloaded loses the flag when caching is off, the
							// file name is empty, or the file is gone. With caching off audioFile
							// is null, so every downloaded flag is cleared.
							if (cacheItem.downloaded) {
								File audioFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ) : null;
								if (audioFile == null || !audioFile.exists()) {
									activity.audioCacheService.setDownloaded( url, false );
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								File audioFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ) : null;
								if (audioFile != null && audioFile.exists()) {
									activity.audioCacheService.setDownloaded( url, true );
								} else {
									activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
								}
								updated = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued items are re-queued only when auto-download is on, and only
							// if they are downloadable and not live streams.
							if (syncOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.queueDownload( audioItem.uri );
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!playingPlaylist) {
									activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
									updated = true;
								} else if (!isCurrentItem) {
									activity.audioCacheService.setStatus( url, CacheItem.CacheState.STOPPED );
									updated = true;
								}
							}
						}
						// The current item of the playing playlist gets STREAMING, PLAYING or
						// PAUSED from the service's live state; this runs even for items the cache
						// does not track.
						if (playingPlaylist) {
							if (isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus( url, CacheItem.CacheState.STREAMING );
									} else {
										activity.audioCacheService.setStatus( url, CacheItem.CacheState.PLAYING );
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus( url, CacheItem.CacheState.PAUSED );
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a service only the download flags are checked; a record that needs
					// no change reaches a continue and does not set updated.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem( i );
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.uri;
						if (activity.audioCacheService.isTracked( url )) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem( url );
							if (cacheItem.downloaded) {
								File audioFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ) : null;
								if (audioFile == null || !audioFile.exists()) {
									activity.audioCacheService.setDownloaded( url, false );
								} else {
									continue;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								File audioFile = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File( activity.audioCacheService.getFilePath( cacheItem.fileName ) ) : null;
								if (audioFile != null && audioFile.exists()) {
									activity.audioCacheService.setDownloaded( url, true );
								} else {
									activity.audioCacheService.setStatus( url, CacheItem.CacheState.NONE );
								}
							} else {
								continue;
							}
							updated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The Boolean result is what onPostExecute checks before redrawing.
			return new Boolean( updated );
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean resultBoolean = (Boolean)result;
			// A cancelled task or one with no changes leaves the list untouched.
			if (!isCancelled() && resultBoolean != null && resultBoolean.booleanValue()) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a resource array rather than from code.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Null or empty messages are ignored, so callers may pass an empty toast text to suppress the
	 * toast.
	 */
	private void showToast( final String message )
	{
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if (toast != null) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A base colour of -1 means no swatch colour, which keeps the control bar's background; the
	 * text colours are applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady( int baseColor, int textColor )
	{
		if (baseColor != -1) {
			toolbarColor = baseColor;
			LinearLayout controlBar = (LinearLayout)findViewById( R.id.music_controls );
			if (controlBar != null) {
				controlBar.setBackgroundColor( toolbarColor );
			}
		}
		applyColors( textColor );
	}

	/**
	 * Works out the active colour and a secondary inactive colour, then tints every control. With
	 * textColor -1 the active colour comes from the toolbar theme, and if that theme attribute
	 * does not resolve the previous activeColor is kept.
	 */
	private void applyColors( int textColor )
	{
		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
			if (themeRes != 0) {
				Context context = ThemeUtils.getThemedContext( this, themeRes );
				int baseTextColor = ThemeUtils.getTextColor( context );
				activeColor = baseTextColor;
			}
		} else {
			activeColor = textColor;
		}
		// inactiveColor starts equal to activeColor and is only changed when the toolbar theme
		// resolves, in which case ThemeUtils derives it from the active colour.
		inactiveColor = activeColor;
		int statusTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
		if (statusTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, statusTheme ), this.activeColor );
		}

		ImageView playText = (ImageView)findViewById( R.id.play );
		if (playText != null) {
			playText.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseText = (ImageView)findViewById( R.id.pause );
		if (pauseText != null) {
			pauseText.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView statusText = (TextView)findViewById( R.id.track_title );
		if (statusText != null) {
			statusText.setTextColor( activeColor );
		}
		TextView timeCurrentText = (TextView)findViewById( R.id.time_current );
		if (timeCurrentText != null) {
			timeCurrentText.setTextColor( activeColor );
		}
		ImageView prevText = (ImageView)findViewById( R.id.prev );
		if (prevText != null) {
			prevText.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextText = (ImageView)findViewById( R.id.next );
		if (nextText != null) {
			nextText.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat indicators start in the inactive tint; setShuffleIndicator and
		// setRepeatIndicator raise them to the active tint when a mode is on.
		ImageView indShuffleText = (ImageView)findViewById( R.id.indicator_shuffle );
		if (indShuffleText != null) {
			indShuffleText.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indRepeatText = (ImageView)findViewById( R.id.indicator_repeat );
		if (indRepeatText != null) {
			indRepeatText.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalText = (TextView)findViewById( R.id.time_total );
		if (timeTotalText != null) {
			timeTotalText.setTextColor( activeColor );
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
	 * indicator, stores the mode under SP_PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText )
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reshuffles each time; SEQUENTIAL only records the mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is shuffled only when there is no local playlist or its order
				// differs from the local one just shuffled.
				if (playlist == null || !audioServicePlaylist.hasSameOrder( playlist )) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		setShuffleIndicator( shuffleMode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( SP_PLAYLIST_MODE, shuffleMode.name() );
				// commit() writes synchronously, so getSavedShuffleMode on the next line of any
				// caller already sees the new mode.
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast( toastText );
		}
	}

	/**
	 * Reads the stored mode, defaulting to SEQUENTIAL when nothing is stored. The fallback to the
	 * playlist or the service is used only if getPrefs() returns null.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws if the stored string is not a ShuffleMode constant name.
		Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf( prefs.getString( SP_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Only SHUFFLE is tinted active; SHUFFLE also keeps whatever drawable the button already has.
	 */
	private void setShuffleIndicator( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton indicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (indicator != null) {
			int color = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = inactiveColor;
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				// Any other mode gets the plain shuffle icon in the inactive tint and returns
				// early.
				default: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, redraws the indicator, stores
	 * it under SP_REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
	{
		if (audioService != null) {
			audioService.setRepeatMode( repeatMode );
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		setRepeatIndicator( repeatMode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( SP_REPEAT_MODE, repeatMode.name() );
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast( toastText );
		}
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf( prefs.getString( SP_REPEAT_MODE, Playlist.RepeatMode.OFF.name() ) ) : null;
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon in the active tint once the final setColorFilter
	 * runs.
	 */
	private void setRepeatIndicator( Playlist.RepeatMode repeatMode )
	{
		ImageView indicator = (ImageView)findViewById( R.id.indicator_repeat );
		if (indicator != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ));
					indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}
			indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button code it receives;
	 * dismissing by back or outside touch goes to cancelListener.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener btnClickListener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, btnClickListener )
			.setNegativeButton( android.R.string.cancel, btnClickListener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	/**
	 * Stores the request as pending first, so the permission result can finish it. When storage
	 * writing is already granted it sets the sound at once and clears the pending pair; otherwise
	 * it asks, using the type as the request code.
	 */
	private void setMediaWithPermission( int type, int index )
	{
		pendingType = type;
		pendingIndex = index;
		// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, matching the
		// cases in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1: {
					setAsSound( index, RingtoneManager.TYPE_RINGTONE );
					break;
				}
				case 2: {
					setAsSound( index, RingtoneManager.TYPE_NOTIFICATION );
					break;
				}
				case 3: {
					setAsSound( index, RingtoneManager.TYPE_ALARM );
					break;
				}
				default: {
					break;
				}
			}
			pendingType = -1;
			pendingIndex = -1;
		} else {
			// When Android says a rationale should be shown, the dialog comes first and the
			// permission request only follows a tap on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
				showPermissionDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialogInterface, int index )
					{
						switch (index) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingType doubles as the request code, so
								// onRequestPermissionsResult receives 1, 2 or 3 and knows which
								// sound to set.
								ActivityCompat.requestPermissions( Audio567794.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType );
								break;
							}
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				} );
				return;
			} else {
				ActivityCompat.requestPermissions( Audio567794.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
			}
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23; below that, writing system settings is treated
	 * as always allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) {
			if (Settings.System.canWrite(this)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the pending sound and asks, via a dialog, to open the system screen that grants
	 * write-settings for this package. onActivityResult request code 50 checks again and continues
	 * to the storage permission step.
	 */
	private void requestWriteSettingsPermission( int type, int index )
	{
		pendingType = type;
		pendingIndex = index;

		showPermissionDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialogInterface, int index )
			{
				switch (index) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.lorrerel.rashed_almajid2" ) );
						// Request code 50 is the one onActivityResult matches when the user
						// returns from the settings screen.
						startActivityForResult( intent, 50 );
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
					default: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Builds share text from an item: the title with any of artist, album and year in parentheses,
	 * then the uri if the item has one. For example title "Song", artist "Artist" and album
	 * "Album" give "Song (Artist, Album)" followed by a space and the uri.
	 */
	private String getListeningText( AudioItem item )
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one detail exists, so a bare title
				// stays unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, so it is never empty even when
		// the item has no title or uri.
		return getString( R.string.listening_to, text );
	}

	/**
	 * Fills the track info fields from the item and an optional stream result. A non-empty result
	 * adds its title after a blank line and a block of status, listener and bitrate lines. Artist,
	 * album and year are always cleared, so those sections stay hidden.
	 */
	private void fillTrackInfo( AudioItem item, AudioResult result )
	{
		String info;
		if (result != null && result != AudioResult.empty()) {
			String separator = System.getProperty( "line.separator" );
			// A stream title is appended after two line separators, only when it is not empty.
			trackInfoTitle = result.getTitle().length() > 0 ? item.title + separator + separator + result.getTitle() : item.title;
			info = new StringBuilder()
				.append( getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( separator )
				.append( getString( R.string.metadata_current_listeners, Integer.valueOf( result.currentListeners ), Integer.valueOf( result.uniqueListeners ) ) ).append( separator )
				.append( getString( R.string.metadata_peak_listeners, Integer.valueOf( result.peakListeners ) ) ).append( separator )
				.append( getString( R.string.metadata_max_listeners, Integer.valueOf( result.maxListeners ) ) ).append( separator )
				.append( getString( R.string.metadata_bitrate, Integer.valueOf( result.bitrate ) ) ).toString();
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the metadata callbacks. The work is posted to the handler so the dialogs change
	 * on the thread that owns the handler, which is the one that created the activity.
	 */
	void showTrackInfo( final AudioItem item, final AudioResult result )
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the result dialog is shown, and
					// trackInfoScrollY is reset so a new result opens at the top.
					removeDialog( DIALOG_GET_TRACK_INFO );
					fillTrackInfo( item, result );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * True only for a non-null value that differs from lastHtml.
	 */
	private boolean isNewHtml( String html )
	{
		return html != null && !html.equals( lastHtml );
	}

	/**
	 * Hands newPlaylist to the service. When the service holds a different object for the same
	 * playlist, the service's current track is carried over into newPlaylist first; a non-matching
	 * service playlist is left untouched.
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// With no playlist in the service, newPlaylist is handed over directly without index
			// or state carry-over.
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (servicePlaylist != newPlaylist) {
					// A service busy with another playlist keeps it; the method returns before
					// setPlaylist.
					if (!servicePlaylist.matches( newPlaylist )) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or does not point at the item the service is
					// on, the item is searched for in newPlaylist, first as an item and then by
					// uri. For example, service index 3 pointing at X while playing Y makes the
					// lookup find Y.
					if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() )) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf( current );
							if (index == -1) {
								index = newPlaylist.indexOfUri( current.uri );
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found stays -1 and is rejected here, leaving
					// newPlaylist's own current index.
					if (newPlaylist.isValidIndex( index )) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The service's playback state is copied so the new playlist reports the same
				// player state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.retryCount = 0;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio567794_activity_title );
	}

	private static final String SP_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SP_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Starts SetRingtoneService for one item after checking that external storage is mounted, a
	 * playlist exists, the index is valid and the item is not a live stream. Each failed check
	 * shows its own toast instead.
	 */
	private void setAsSound( int index, int type )
	{
		String checkState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals( checkState )) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						// Notification and alarm sounds pass this check always; a ringtone passes
						// only on a device with a telephony phone type.
						if (isMobileNetwork() || !(type == RingtoneManager.TYPE_RINGTONE)) {
							Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
							setRingtoneIntent.putExtra( "com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", audioItem );
							setRingtoneIntent.putExtra( "com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							setRingtoneIntent.putExtra( "com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type );
							// The service receives the item, the playlist folder and the
							// RingtoneManager type, and reports back through the RINGTONE_SET and
							// ERROR broadcasts.
							startService( setRingtoneIntent );
						} else {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Makes index current, hands the playlist to the service and sends the play action with
	 * TRACK_INDEX. It does nothing when the adapter has no item at index or the service is not
	 * bound yet, and it needs recycler to be set.
	 */
	private void playTrack( int index )
	{
		if (playlist != null) {
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		Object track = adapter != null ? adapter.getItem( index ) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist( playlist );
				audioService.retryCount = 0;
				audioService.setAutoPlay( false );

				Intent intent = new Intent( audioService.getPlayAction(), null, Audio567794.this, audioService.getClass() );
				intent.putExtra( "com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index );
				// startService keeps playback running independently of this activity's binding,
				// which onStop releases.
				startService( intent );

				// Clearing the cached title view makes the next refreshPlaybackUi replace the
				// title with the now-playing text.
				titleView = null;
				// If no binding exists yet, the play intent itself is used to bind;
				// onServiceConnected then refreshes the UI.
				if (!serviceBound) {
					serviceBinding = true;
					bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. A saved copy older than maxAge
	 * milliseconds is presumably not accepted, and 0 asks for a fresh one; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad( long maxAge )
	{
		Intent intent = new Intent( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.action.LOAD", null, this, Audio567794_PlaylistManager.class );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567794_playlist.json" );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while savePosition uses
	 * getPreferences, a separate file for this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences( "com.lorrerel.rashed_almajid2.AudioActivity", 0 );
	}

	/**
	 * Saves the first fully visible row, and the playlist's state and current index, for
	 * refreshList to restore.
	 */
	void savePosition()
	{
		if (layoutManager != null) {
			// -1 means no row is completely visible, which is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences( MODE_PRIVATE );
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt( "listIndex", listIndex );
					if (playlist != null) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist matches this one. Most playback UI
	 * updates are gated on this.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	/**
	 * A missing TelephonyManager counts as mobile; only a device reporting PHONE_TYPE_NONE returns
	 * false, which hides and blocks the ringtone option.
	 */
	private boolean isMobileNetwork()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * for onCreateOptionsMenu.
	 */
	void startRefreshAnimation()
	{
		startProgressWhenActionReady = refreshItem == null;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView( refreshItem );
		}
	}

	/**
	 * Also clears any deferred request, so a later onCreateOptionsMenu does not restart the
	 * animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView( refreshItem );
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Rebuilds the seek bar, time labels, title and buttons from the service. It shows live values
	 * only when this playlist is the one in the service, and otherwise resets everything to the
	 * no_track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if (seekBar != null) {
			// seekBar is fetched again on each call because onStop clears it.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled( true );
				if (audioService.isPrepared()) {
					seekBar.setMax( audioService.getDuration() );
					// The title is replaced only when the view was dropped, no title is known, or
					// the no_track text is showing, so an error message from the service stays
					// visible.
					if (titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress( progress );
						setCurrentTime( TimeFormatter.format( progress ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					final int duration = audioService.getDuration();
					setTotalTime( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );
					// The progress poll is started only while playing; a paused track shows a
					// fixed position.
					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressRunnable, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				// A new listener is attached on every refresh; user drags seek the service only
				// while this playlist is playing, but the time label follows the drag in every
				// case.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
					{
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormatter.format( progress ) );
						}
					}

					@Override
					public void onStartTrackingTouch( SeekBar seekBar )
					{
					}

					@Override
					public void onStopTrackingTouch( SeekBar seekBar )
					{
					}
				} );
				updatePlayControls( audioService.isPlaying() );
			} else {
				// When the service is missing or plays another playlist, the bar is disabled and
				// the UI shows no track.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayControls( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString(R.string.no_track) );
				stopBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the pause button while playing and the play button otherwise; a true argument counts
	 * as playing only if this playlist is in the service.
	 */
	private void updatePlayControls( boolean playing )
	{
		final boolean actuallyPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; callers made before the controls exist are ignored.
	 */
	private void setCurrentTime( String time )
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}
		if (currentTimeView != null) {
			currentTimeView.setText( time );
		}
	}

	private void setTotalTime( String time )
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}
		if (totalTimeView != null) {
			totalTimeView.setText( time );
		}
	}

	private void setTrackTitle( String title )
	{
		// statusText is set before the view lookup, so it is saved in instance state even when the
		// view is missing.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById( R.id.track_title );
		}
		if (titleView != null) {
			titleView.setText( title );
		}
	}

	/**
	 * Acts only once currentTimeView has been looked up, and forces the label visible because the
	 * blinker may have left it hidden.
	 */
	void stopBlink()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the shared file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.action.SAVE", null, this, Audio567794_PlaylistManager.class );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567794_playlist.json" );
		// The playlist travels through the manager's shared static slot, which must be set before
		// startService so the service finds it.
		Audio567794_PlaylistManager.setSharedPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
	 * both stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567794_PlaylistManager.class );
		// An empty playlist carrying the id, the saved modes and this activity's class name is
		// placed in the shared slot for the service to fill.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
		builder.id = "Audio567794/playlist_1007913_841869_567794";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio567794_PlaylistManager.setSharedPlaylist( builder.build() );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567794_track_files );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567794_track_titles );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567794_track_descriptions );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567794_track_types );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567794_playlist.json" );
		intent.putExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		startRefreshAnimation();
	}

	private void refreshList()
	{
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			// The adapter is created once with this activity as click listener and menu creator;
			// later calls only swap its playlist.
			recycler.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio567794 ) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist( playlist );
			}
		}
		// A new sync task starts only when the cache service is bound; otherwise cacheConnection
		// starts one on connect.
		if (audioCacheService != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio567794.this;
			cacheSyncTask.execute();
		}
		// Scrolls back to the row savePosition stored, defaulting to 0.
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if (preferences != null) {
			int listIndex = preferences.getInt( "listIndex", 0 );
			if (layoutManager != null) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
		// Autoplay waits until both the playlist and the service exist; whichever of this method
		// and onServiceConnected runs with both first consumes it.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.matches( audioService.getPlaylist() );
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !playingPlaylist). A service paused on this same playlist is never restarted
				// from here.
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playingPlaylist = playlist.matches( audioService.getPlaylist() );
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other value throws.
	 */
	private String getSoundTypeName( int type )
	{
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringResId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringResId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringResId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException( "Invalid type: " + type );
			}
		}
		return getString( stringResId );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch (requestCode) {
			case 50: {
				// Only a granted write-settings permission continues to setMediaWithPermission,
				// which then handles the storage permission; a refusal clears the pending request.
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setMediaWithPermission( pendingType, pendingIndex );
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * The request codes are the sound types 1 to 3 passed by setMediaWithPermission. The pending
	 * pair is cleared after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults )
	{
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound( pendingIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if (!"com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals( action )) {
				"com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Receives the playlist manager's broadcasts: adopts loaded or expanded playlists, falls back
	 * to expanding when nothing could be loaded, and stops the refresh animation when expanding
	 * ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ("com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
				// Worked out before the swap: the service counts as playing this list when it has
				// no playlist or one that matches the old local playlist.
				final boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ));
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio567794_PlaylistManager.getSharedPlaylist();
				// A null shared playlist leaves the current one in place.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					setShuffleIndicator( getSavedShuffleMode() );
					setRepeatIndicator( getSavedRepeatMode() );
					savePlaylist();
					// The service gets the new object even if syncServicePlaylist returned early,
					// when the old check found its playlist empty or matching.
					if (audioServicePlaying) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();
					// Blinking resumes when the service is paused on this playlist, as in
					// onServiceConnected.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
				// When the manager has no playlist to load, the playlist is rebuilt from
				// resources.
				expandPlaylist();
			} else if ("com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
				// The expanded branch repeats the load handling but neither saves nor refreshes
				// the playback UI; the manager saves it because SAVE_AFTER_EXPANDING is set.
				final boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ));
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio567794_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshList();
					setShuffleIndicator( getSavedShuffleMode() );
					setRepeatIndicator( getSavedRepeatMode() );
					if (audioServicePlaying) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}
				// Runs even when no playlist came back, so the animation never stays on after an
				// expansion reply.
				stopRefreshAnimation();
			} else if (!"com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.ERROR".equals( action )) {
				final String statusCode = intent.getStringExtra( "com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS" );
				if (statusCode != null) {
					// The status string must be a PlaylistStatus constant name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf( statusCode );
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							break;
						}
						// Only an expansion failure needs the refresh animation stopped; load and
						// save failures change nothing here.
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Wires up the controls and list, restores saved dialog and title state, reads the autoplay
	 * track, then either asks the playlist manager for the playlist or builds it from resources at
	 * once.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		localBroadcast = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio567794_activity_title );
		// The control bar is a ViewStub that is inflated here, so its buttons exist only after
		// this block.
		ViewStub controlStub = (ViewStub)findViewById( R.id.music_controls );
		if (controlStub != null) {
			controlStub.setLayoutResource( R.layout.music_controls );
			// NO_ID leaves the inflated root with the id set in its own layout.
			controlStub.setInflatedId( View.NO_ID );
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility( View.GONE );
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( this );
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if (prevButton != null) {
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if (nextButton != null) {
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if (repeatButton != null) {
			repeatButton.setOnClickListener( this );
		}
		// The layout must contain R.id.recycler; later code uses recycler without null checks.
		recycler = (RecyclerView)findViewById( R.id.recycler );
		recycler.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recycler.setLayoutManager( layoutManager );

		if (appId == -1) {
			appId = AppIdentity.getDefaultId( this );
		}
		boolean gettingIssueInfo = false;
		// Restores the state written by onSaveInstanceState, including a track info lookup in
		// progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			if (pendingItem != null) {
				gettingIssueInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if (statusText != null) {
				setTrackTitle( statusText );
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is sent; its reply
		// reaches the receiver registered in onStart.
		if (!Audio567794_PlaylistManager.isLoadingOrExpanding( this )) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio567794_track_types, R.array.Audio567794_track_files );
			if (playlistExpandable) {
				needRefreshAction = true;
				// a fresh start accepts a saved playlist up to one day old
				startPlaylistLoad( !showingTrackInfo && !gettingIssueInfo ? 86400000L : 0L );
			} else {
				// build the playlist from the built-in resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
				builder.id = "Audio567794/playlist_1007913_841869_567794";
				builder = builder.fromResources(this,
						R.array.Audio567794_track_files,
						R.array.Audio567794_track_titles,
						R.array.Audio567794_track_descriptions,
						R.array.Audio567794_track_types );
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Without saved state the expandable flag is recomputed; with it, the restored values
			// are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio567794_track_types, R.array.Audio567794_track_files );
				needRefreshAction = playlistExpandable;
			}
			// Restarts the refresh animation for an expansion that is still running.
			if (Audio567794_PlaylistManager.isExpanding( this )) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdHelper.loadAd( this, adLayout );

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme-based colours are applied first; onToolbarSwatchReady may later replace them.
		applyColors( -1 );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position is saved on each pause so refreshList can restore it.
		savePosition();
		retaining = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reloaded here, based on the manager's last status.
		if (playlistExpandable) {
			AdHelper.refresh();
			// EXPANDED triggers a fresh expansion, and SAVED reloads the saved file with the
			// one-day limit used in onCreate.
			PlaylistStatus status = Audio567794_PlaylistManager.readStatus( this );
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad( 86400000L );
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type is read from the preferences on each start.
		playerType = PodcastPreferences.getPlayerType( this );
		// The START action binds with BIND_AUTO_CREATE, so the service is created if needed;
		// onServiceConnected then reconciles the playlist.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent( "com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}
		// cacheConnection starts a CacheSyncTask once the cache service connects.
		if (!cacheBound) {
			bindService( new Intent( "com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is registered once per start, and onStop unregisters and nulls it so the
		// next onStart registers it again.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver( audioReceiver, filter );
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver( ringtoneReceiver, filter );
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.lorrerel.rashed_almajid2.Audio567794.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver( playlistReceiver, filter );
			}
		}
		// Called before the service connects, this shows the no-track state; the connection
		// callback refreshes it again.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
	 * all receivers, so no broadcast reaches a stopped activity.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio567794_PlaylistManager.isSavingOrExpanding( this )) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if (serviceBound) {
			unbindService( playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		// Views cached by the setters are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Pins the share action when enabled, keeps the refresh item only for expandable playlists,
	 * and replays a refresh animation requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if (shareItem != null) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				shareItem.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem( R.id.refresh );
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem( R.id.shuffle_mode );
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				// The submenus are radio groups, so checking one item reflects the saved mode.
				int shuffleModeId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubMenu.findItem( shuffleModeId );
				if (shuffleItem != null) {
					shuffleItem.setChecked( true );
				}
			}
		}
		MenuItem repeatMenu = menu.findItem( R.id.repeat_mode );
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int repeatModeId;
				switch (repeatMode) {
					case ONE_TRACK: {
						repeatModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatModeId = R.id.repeat_mode_all;
						break;
					}
					default: {
						repeatModeId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem repeatItem = repeatSubMenu.findItem( repeatModeId );
				if (repeatItem != null) {
					repeatItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shuffle items leave handled false, so the super implementation is also called for them.
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat changes are applied only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}
			// The scroll position is saved before expanding, so refreshList returns to it when the
			// new playlist arrives.
			case R.id.refresh: {
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The stop action goes through startService on the service's own class.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			}
			// Shares the service's now-playing text and uri when the service is prepared.
			// Otherwise it shares the local current track, and as a last resort a listening_to
			// text naming the app.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					final String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals( getString( R.string.no_track ))) {
						text = getString( R.string.listening_to, nowPlayingText );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// getListeningText always returns a non-empty wrapped string, so this path
					// never falls to the app-name text.
					final AudioItem current = playlist.getCurrentItem();
					text = getListeningText( current );
				}
				if (text.length() == 0) {
					text = getString( R.string.listening_to, AppIdentity.getAppName( this, appId ) );
				}
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, text );
				startActivity( intent );
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			}
			default: {
			}
		}
		// Unhandled items go to the super implementation.
		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// its text views and scroll position.
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				return new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which )
						{
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();
			}
			// Cancelling the progress dialog stops any running lookup and drops the pending item.
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog( this );
				dialog.setMessage( getString( R.string.getting_track_info ) );
				dialog.setIndeterminate( true );
				dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if (infoTask != null) {
							infoTask.cancel( true );
							infoTask = null;
							pendingItem = null;
							removeDialog( DIALOG_GET_TRACK_INFO );
						}
					}
				} );
				return dialog;
			}
		}
		return super.onCreateDialog( id );
	}

	/**
	 * For the info dialog, shows each section only when its text is non-empty. For the progress
	 * dialog, starts the lookup suited to the pending item's type.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		if (id == DIALOG_TRACK_INFO) {
			// Fields are written only while showingTrackInfo is set, so a dialog rebuilt after it
			// closed keeps its old contents.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
				if (titleView != null) {
					titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );
				}
				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine= trackInfoView.findViewById( R.id.artist_line );
				TextView artistView = (TextView)trackInfoView.findViewById( R.id.artist_text );
				// Artist, album, year, stream info and description each hide their heading,
				// divider and text together when empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility( View.VISIBLE );
					}
					if (artistLine != null) {
						artistLine.setVisibility( View.VISIBLE );
					}
					if (artistView != null) {
						artistView.setText( trackInfoArtist );
						artistView.setVisibility( View.VISIBLE );
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility( View.GONE );
					}
					if (artistLine != null) {
						artistLine.setVisibility( View.GONE );
					}
					if (artistView != null) {
						artistView.setVisibility( View.GONE );
					}
				}
				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine= trackInfoView.findViewById( R.id.album_line );
				TextView albumView = (TextView)trackInfoView.findViewById( R.id.album_text );
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility( View.VISIBLE );
					}
					if (albumLine != null) {
						albumLine.setVisibility( View.VISIBLE );
					}
					if (albumView != null) {
						albumView.setText( trackInfoAlbum );
						albumView.setVisibility( View.VISIBLE );
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility( View.GONE );
					}
					if (albumLine != null) {
						albumLine.setVisibility( View.GONE );
					}
					if (albumView != null) {
						albumView.setVisibility( View.GONE );
					}
				}
				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine= trackInfoView.findViewById( R.id.year_line );
				TextView yearView = (TextView)trackInfoView.findViewById( R.id.year_text );
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility( View.VISIBLE );
					}
					if (yearLine != null) {
						yearLine.setVisibility( View.VISIBLE );
					}
					if (yearView != null) {
						yearView.setText( trackInfoYear );
						yearView.setVisibility( View.VISIBLE );
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility( View.GONE );
					}
					if (yearLine != null) {
						yearLine.setVisibility( View.GONE );
					}
					if (yearView != null) {
						yearView.setVisibility( View.GONE );
					}
				}
				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine= trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility( View.VISIBLE );
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility( View.VISIBLE );
					}
					if (shoutcastView != null) {
						shoutcastView.setText( trackInfoShoutcast );
						shoutcastView.setVisibility( View.VISIBLE );
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility( View.GONE );
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility( View.GONE );
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility( View.GONE );
					}
				}
				final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				final View descriptionLine= trackInfoView.findViewById( R.id.description_line );
				final TextView descriptionView = (TextView)trackInfoView.findViewById( R.id.description_text );
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if (descriptionView != null) {
						descriptionView.setText( trackInfoDescription );
						descriptionView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the description has been laid
							// out, restoring the saved offset.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility( View.GONE );
					}
					if (descriptionView != null) {
						descriptionView.setVisibility( View.GONE );
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Runs each time the progress dialog is prepared, which starts a new task on every
			// show.
			final AudioItem ad = pendingItem;
			if (ad != null) {
				if (ad.type.isLiveStream()) {
					// A live stream is queried only when its uri differs from lastHtml; otherwise
					// the info dialog opens with an empty result.
					if (isNewHtml( ad.uri )) {
						pendingItem = ad;
						Downloads streamTask = new Downloads( new Audio567794_MetadataCallback( this, ad ) );
						infoTask = streamTask;
						streamTask.execute( new String[] { ad.uri } );
						return;
					}
					showTrackInfo( ad, AudioResult.empty() );
					return;
				}
				pendingItem = ad;
				// both metadata tasks report back through this callback
				LoadListener callback = new Audio567794_TrackInfoCallback( this, ad );
				// Asset tracks are read through a file descriptor from the APK assets; other
				// tracks are read by uri with FileMetadataTask.
				if (ad.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask( callback );
					infoTask = assetTask;
					try {
						String filepath = ad.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The folder is prefixed when set: folder "tracks" with uri "a.mp3" gives
						// "tracks/a.mp3", while a null or empty folder leaves the uri alone.
						String path = folder != null && !"".equals( folder ) ? folder + "/" + filepath : filepath;
						assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post( new Audio567794_ShowInfoRunnable( this, ad ) );
						}
						return;
					}
				}
				FileMetadataTask fileTask = new FileMetadataTask( callback );
				infoTask = fileTask;
				fileTask.execute( new String[] { ad.uri } );
				return;
			}
			// With no pending item there is nothing to fetch, and the lookup is told as failed.
			// Removal is posted so it runs after the showDialog call that triggered this prepare.
			if (handler != null) {
				handler.post( new Audio567794_TrackInfoErrorRunnable( this ) );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause sets it back
		// to false.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back: the pending lookup, dialog contents and scroll
	 * offset, refresh flags and the title text.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if (pendingItem != null) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null) {
				// The scroll offset is read from the live dialog so the reopened dialog returns to
				// the same place.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenActionReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling the running lookup here keeps its callback from touching a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick( int index )
	{
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}
		playTrack( index );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row index and its group id is the action, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu contextMenu, int index )
	{
		if (playlist == null || !playlist.isValidIndex( index )) {
			return;
		}

		AudioItem track = playlist.getItem( index );
		if (track != null) {
			contextMenu.setHeaderTitle( track.title );
			contextMenu.add( 6, index, 0, R.string.audio_context_menu_track_info );
		} else {
			contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		// The ringtone entry also requires a telephony device, matching the check in setAsSound.
		if (ringtoneAllowed && isMobileNetwork()) {
			contextMenu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
		}
		if (notificationAllowed) {
			contextMenu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
		}
		if (alarmAllowed) {
			contextMenu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
		}
		if (shareAllowed) {
			contextMenu.add( 4, index, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// The item id carries the row index, and -1 means the item did not come from a row menu.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected( menuItem );
		}
		int groupId = menuItem.getGroupId();
		// Group 6 opens the progress dialog, whose onPrepareDialog fetches info for pendingItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem( index );
				if (track != null) {
					track.type.isLiveStream();
					pendingItem = track;
					showDialog( DIALOG_GET_TRACK_INFO );
				}
			}
			return true;
		}
		switch (groupId)
		{
			case 1: {
				if (ringtoneAllowed) {
					// The three sound actions first make sure system settings can be written, then
					// go through the storage permission step.
					if (!canWriteSettings()) {
						requestWriteSettingsPermission( 1, index );
					} else {
						setMediaWithPermission( 1, index );
					}
				}
				return true;
			}
			case 2: {
				if (notificationAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission( 2, index );
					} else {
						setMediaWithPermission( 2, index );
					}
				}
				return true;
			}
			case 3: {
				if (alarmAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission( 3, index );
					} else {
						setMediaWithPermission( 3, index );
					}
				}
				return true;
			}
			case 4: {
				Intent intent = null;
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem track = playlist.getItem( index );
						if (track != null) {
							String text = getListeningText( track );
							if (text.length() == 0) {
								text = getString( R.string.listening_to, AppIdentity.getAppName( this, appId ) );
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, text );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if (intent != null) {
						startActivity( intent );
					}
				}
				return true;
			}
			// Downloads the track, then plays it once the download is done. The play intent and
			// the load intent each get their own IdGenerator.next() value. Two PendingIntents
			// with the same request code and equal intents would resolve to the same
			// PendingIntent, and one would overwrite the other.
			case 11: {
				// download the track and play it once the download is done
				if (playlist == null) {
					return true;
				}
				// Invalid tracks, ones that are not downloadable and live streams are ignored
				// without a message.
				AudioItem track = playlist.getItem( index );
				if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
					return true;
				}
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = playlist;
				String title = track.title;
				Intent playIntent = new Intent( "com.lorrerel.rashed_almajid2.audio.action.PLAY", null, this, AudioService.class );
				playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index );
				playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0 );
				if (currentPlaylist != null) {
					playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", currentPlaylist.id );
				}
				playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX", Audio567794_PlaylistManager.getActionPrefix() );
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.TITLE", title );
				}
				// The load intent lets the service reload this playlist file before playing.
				Intent loadIntent = Audio567794_PlaylistManager.createLoadIntent( this, "Audio567794_playlist.json" );
				playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
				PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
				// Without a PendingIntent the download is not started at all.
				if (autoplayIntent == null) {
					Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
					return true;
				}
				// A bound cache service is called directly; otherwise the same request is sent as
				// a DOWNLOAD intent.
				if (audioCacheService != null) {
					audioCacheService.download( track.uri, false, true, autoplayIntent );
				} else {
					Intent downloadIntent = new Intent( "com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					downloadIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.FROM_URI", track.uri );
					downloadIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true );
					downloadIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", autoplayIntent );
					startService( downloadIntent );
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem track = playlist.getItem( index );
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// A bound cache service queues the download; otherwise a DOWNLOAD intent
						// without autoplay is sent.
						if (audioCacheService != null) {
							audioCacheService.queueDownload( track.uri );
							return true;
						}
						Intent downloadIntent = new Intent( "com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.FROM_URI", track.uri );
						downloadIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false );
						startService( downloadIntent );
					}
				}
				return true;
			}
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem( index );
					if (track != null) {
						audioCacheService.cancelDownload( track.uri );
					}
				}
				return true;
			}
			// Both groups simply play the row.
			case 14:
			case 15: {
				playTrack( index );
				break;
			}
			// Pause applies only when this row is the current track of this playlist in the
			// service.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index )) {
					audioService.retryCount = 0;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
				return true;
			}
			// Stop has the same current-track condition as pause.
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index )) {
					audioService.retryCount = 0;
					audioService.setAutoPlay( false );
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				return true;
			}
			case 18: {
				// rewind the track to its start
				if (audioService != null && playlist != null) {
					// A row that is not playing still has its saved progress reset when the cache
					// service is bound; the list is redrawn only if something was reset.
					boolean reset = false;
					if (playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( index )) {
						audioService.retryCount = 0;
						audioService.setAutoPlay( false );
						audioService.seekTo( 0 );
						if (audioCacheService != null) {
							audioCacheService.setProgress2( playlist.getUri( index ), 0 );
						}
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2( playlist.getUri( index ), 0 );
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// A bound cache service deletes the file directly; otherwise a DELETE intent is sent.
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.getItem( index );
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache( track.uri );
							return true;
						}
						Intent deleteIntent = new Intent( "com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						deleteIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.FROM_URI", track.uri );
						startService( deleteIntent );
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected( menuItem );
			}
		}
		// Reached only from the cases that break instead of returning: 11, 14 and 15.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Handles the control-bar buttons. Play, pause and stop go to the service; previous and next
	 * go to the service only when it plays this playlist, and otherwise just move the local
	 * cursor.
	 */
	@Override
	public void onClick( View view )
	{
		if (view == null) {
			return;
		}
		final int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist( playlist );
				audioService.retryCount = 0;
				Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				// Play resumes at the playlist's current index, or 0 when no playlist is loaded.
				playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				playIntent.putExtra( "com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0 );
				startService( playIntent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( pauseIntent );
			}
		} else if (viewId ==  R.id.stop) {
			if (audioService != null) {
				Intent pauseIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( pauseIntent );
			}
		} else if (viewId == R.id.prev) {
			// When another playlist is playing, previous only moves this list's cursor and redraws
			// the rows, without starting playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if (playlist != null) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows the matching toast.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
			// back to OFF.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				}
				case ONE_TRACK: {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				}
				default: {
					break;
				}
			}
		}
	}
}
