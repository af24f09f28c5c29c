/*
 * Shows one fixed audio playlist in a RecyclerView above a strip of player controls. Playback and
 * cache work are delegated to two bound services, AudioService and AudioCacheService. The playlist
 * is either built directly from resource arrays or loaded and expanded by
 * Audio567800_PlaylistManager, whose results arrive as local broadcasts. Player state comes back
 * through AudioServiceReceiver broadcasts and through a one-second polling runnable that moves the
 * seek bar. Shuffle and repeat modes are stored in shared preferences and reread whenever they are
 * needed. onCreate builds or requests the playlist, onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters. Because a service may connect
 * before or after the playlist is ready, both paths reconcile the playlist and any pending
 * autoplay.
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
 * Also acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callback; refreshPlaylistView passes this activity to PlaylistAdapter in all three
 * roles.
 */
@SuppressWarnings("ALL")
public class Audio567800 extends AndromoActivity implements 
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * One checker is shared by every instance; isParentReachable asks it, using the "material"
     * key, whether a parent screen can be navigated to.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	private static boolean enabled = true;
	
	/**
	 * Key in this activity's own preferences (getPreferences), unlike the shared file from
	 * getPrefs. savePlaylistState writes the first fully visible row under it, and
	 * refreshPlaylistView reads it back to scroll there.
	 */
	private static final String LIST_INDEX = "listIndex";
	
	/**
	 * Bundle key for statusText. onCreate reapplies the saved value through setTitleText so the
	 * title survives recreation.
	 */
	private static final String STATUS_TEXT_KEY = "StatusText";

	// Whether the track info dialog is currently displayed.
	boolean showingTrackInfo;
	
	/**
	 * Dialog ids for the managed-dialog calls. Showing DIALOG_PROGRESS starts the metadata lookup
	 * in onPrepareDialog, and showTrackInfo later opens DIALOG_INFO with the results.
	 */
	static final int DIALOG_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Bundle key under which lastBadHtml is saved in onSaveInstanceState and restored in onCreate.
	 */
	private static final String LAST_GOOD_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/**
	 * Holds pendingTrackInfoItem as a Parcelable. It is written only while a lookup is pending,
	 * and onCreate treats its presence as a sign that track info is being restored.
	 */
	private static final String IS_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/**
	 * The trackInfo* fields are the content of the info dialog. showTrackInfo fills them,
	 * onPrepareDialog copies them into trackInfoView, and the bundle keys above carry them across
	 * recreation. showTrackInfo always sets artist, album and year to "", so those rows show only
	 * for values restored from a bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is set when "track info" is picked from the context
	 * menu and read when the progress dialog is prepared. It is cleared by showTrackInfo, by
	 * cancelling the progress dialog, and in onDestroy.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata lookup (Downloads, AssetMetadataTask or FileMetadataTask). It is kept so
	 * the progress dialog's cancel listener and onDestroy can cancel it.
	 */
	AudioInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri in isNewHtml: the stream's info is fetched only when
	 * the uri differs from this value. It is volatile because it may be read from threads other
	 * than the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Root view inflated for DIALOG_INFO. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;


	/**
	 * Bundle keys for progressStarted, needRefreshAction and playlistExpandable, restored together
	 * in onCreate.
	 */
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	// True when the playlist can be expanded and refreshed through the playlist manager.
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both a service connection and the playlist exist,
	 * then the flag is cleared. onCreate resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean configRetained;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

    /**
     * Stays -1 until onCreate fills it from AppIdentity.getDefaultId. It is passed to
     * AppIdentity.getAppName for share text.
     */
    int themeIndex = -1;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu has run with needRefreshAction set.
	 * progressStarted records a refresh animation that was requested before the menu existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStarted;
	private boolean needRefreshAction;

	/**
	 * The list the adapter shows. It may be swapped for the service's own instance when the two
	 * match, or for the playlist manager's result.
	 */
	private Playlist playlist;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * answer; -1 in both means nothing is pending. The type also serves as the request code for
	 * the storage permission request.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Context-menu group ids. The group chooses the action in onContextItemSelected, and the item
	 * id carries the track index. Groups 1 to 4 are the sound and share entries added in
	 * onCreateItemContextMenu.
	 */
	private static final int CACHE_MENU_PROGRESS_GROUP_ID = 11;
	private static final int CACHE_MENU_QUEUE_GROUP_ID = 12;
	private static final int CACHE_MENU_CANCEL_GROUP_ID = 13;
	private static final int CACHE_MENU_PLAY_GROUP_ID = 14;
	private static final int CACHE_MENU_PLAY_CACHED_GROUP_ID = 15;
	private static final int CACHE_MENU_PAUSE_GROUP_ID = 16;
	private static final int CACHE_MENU_STOP_GROUP_ID = 17;
	private static final int CACHE_MENU_RESET_GROUP_ID = 18;
	private static final int CACHE_MENU_DELETE_GROUP_ID = 19;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	
    /**
     * Reassigned from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;

    /**
     * Created lazily in showToast and then reused, so each new message goes to the same Toast
     * instance.
     */
    private Toast toast = null;

    AudioCacheApi cacheBinding;

	// primaryColor tints the player controls and texts; accentColor tints the
	// inactive shuffle and repeat indicators.
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * Toolbar swatch color from onToolbarSwatchReady, used as the background of the music
	 * controls.
	 */
	private int toolbarColor;

    /**
     * Menu switches. The first four decide which sound and share entries the context menu offers,
     * and shareActionEnabled decides whether the toolbar share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

    // Whether we're bound to the service.
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested, so onStart does not request a second bind while
     * the first is pending. onStop clears it only when a connection was actually made.
     */
    private boolean serviceBinding = false;

    /**
     * Created on the thread that constructs the activity, and used to post dialog work from lookup
     * callbacks back to that thread.
     */
    private final Handler uiHandler = new Handler();
	
	// Services connection.
	private ServiceConnection playerConnection = new ServiceConnection() {
	    // Called once AudioService is bound. It refreshes the controls, then shares the playlist
	    // with the service in one of two ways: hands ours over when the service has none, or
	    // adopts the service's instance when the two match. Finally it runs any pending autoplay.
	    @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
	        // The binder must be a ServiceBinder. The referenced service can be null, which is why
	        // every later step checks audioService.
	        ServiceBinder binder = (ServiceBinder) service;
	        audioService = (AudioService) binder.serviceRef.get();
	        serviceBound = true;
            updatePlayerUi();

	        // When the service is already paused on our list, no Paused broadcast starts the
	        // blink, so it is started here.
	        if (audioService != null && isPlayingOwnPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

			if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // The service has no tracks yet: it receives our list with the retry count
                    // reset and autoplay off, so nothing starts until a track is chosen.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
						audioService.setAutoPlay(false);
                    } else {
                        // Take over the service's playlist when it matches ours.
                        if (playlist.matches(serviceList)) {
                            // After adoption the activity and the service share one Playlist
                            // object, so index and mode changes made on either side are seen by
                            // both. The adapter is re-pointed at the shared list.
                            playlist = serviceList;
                            audioService.retryCount = 0;
							audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // An explicit index from the launch intent wins over autoPlayPending. For
                    // example, AutoPlayTrack=3 plays track 3 and resets the index to -1, so a
                    // later reconnection does not play it again.
                    if (autoPlayIndex >= 0) {
                        playTrackAt(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
			}
            // The indicators are drawn from the saved preferences rather than from the service's
            // modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
	    }

	    @Override
		public final void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }   
	};

	// These are both initialized on cache service binding.
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
	    // Once the cache service is bound, it is pointed at the shared "audio_cache.dat" store,
	    // this screen's own cache file is merged into it and deleted, and a CacheSyncTask then
	    // reconciles cache states for the playlist in the background.
	    @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
	        cacheService = (AudioCacheService) binder.serviceRef.get();
	        cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio567800_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio567800.this;
			cacheTask.execute();
	    }

	    @Override
		public final void onServiceDisconnected(ComponentName arg0) {
	        cacheBound = false;
            cacheBinding = null;
	    }   
	};

    /**
     * These views are looked up lazily by the setters below. onStop clears seekBar and titleView
     * so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

    // Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
	
    /**
     * Turns AudioService broadcasts into UI updates: state changes, seek position, now-playing
     * text and errors. Every broadcast is ignored unless the service is playing this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playing song isn't in our playlist, don't bother updating the UI.
            if (!isPlayingOwnPlaylist()) {
                return;
            }

            if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)) {
                // Handle player state change.
                String newState = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
                intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for any other string or for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state) {
                // Preparing: shows the service's now-playing text and the pause button, stops any
                // blink, and rewinds the bar and label to 0:00.
                case Preparing:
                    {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                case Stopped:
                    {
                        // seekBar may be null after onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        // A stopped player clears a real title but keeps the "no track" text. For
                        // example, "Song A" becomes "", while the no_track string stays as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                    }
                    break;

                case Playing:
                    {
                        // Playing: the full refresh reads duration and position and restarts the
                        // progressUpdater loop.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);
                        showTitleBlink();
                    }
                    break;

                // Paused: the play button returns and the current time starts blinking until the
                // next state change.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Refreshes the status icons of the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle seek progress change.
                if (seekBar != null) {
                    // The position is applied to the bar directly, so it must be in the same units
                    // as the maximum that updatePlayerUi sets from getDuration.
                    int progress = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update our "currently playing" label.
                String currentTitle = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track string. While the service is stopped and a
                // real title is showing, the new title is blanked instead, matching the Stopped
                // case above.
                if (currentTitle == null || currentTitle.length() == 0) {
                    currentTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    currentTitle = "";
                }

                setTitleText(currentTitle);
            } else if ("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves the title unchanged.
                String error = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the current one
     * and is synced with the service, a missing saved list triggers an expansion, and an expansion
     * error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. Because && binds tighter than ||, this
                // is true when the service exists and either has no playlist or has one matching
                // ours. Traced: no service gives false, a service with a null list gives true, a
                // matching list gives true, and a different list gives false.
                boolean wasPlaying =
                        !(audioService == null || audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().matches(playlist));
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedList = Audio567800_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state into the new list and hands it
                    // over, unless the service is busy with a list that does not match.
                    transferServiceState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the list back with the applied modes through the manager.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

					if (audioService != null && isPlayingOwnPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
            } else if ("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, but without a save here, because the
                // expand request already asked the manager to save after expanding.
                boolean wasPlaying =
                        !(audioService == null || audioService.getPlaylist() != null &&
                            !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedList = Audio567800_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferServiceState(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager returned no list, so the spinner never stays stuck.
                stopRefreshAnimation();
            } else if ("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only an expansion error ends the
                // refresh animation; load and save errors are ignored.
                String statusString =
                    intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Polls the service position into the seek bar and current-time label. It re-posts itself
     * every 1000 ms only while the service reports playing, so the loop ends on pause or stop, and
     * updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
			public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            String timeString = TimeFormatter.format(currentPosition);
                            setCurrentTimeText(timeString);
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } 
                }
            }
        };

	// If this is >= 0, then we update and click on the given track on activity start, instead
	// of our normal processing in onServiceConnected().
	private int autoPlayIndex = -1;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Expanding the refresh item's action view shows the progress animation. When the menu does
	 * not exist yet, progressStarted is set instead so onCreateOptionsMenu can start it later.
	 */
	void startRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
	}

	/**
	 * progressStarted is cleared even without a menu item, so a pending replay is cancelled.
	 */
	private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
	}
	
	/**
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. Any activity opening the
	 * same name sees the same modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the playlist's player
	 * state name and current index. The save is skipped until layoutManager exists. commit writes
	 * synchronously before onPause returns.
	 */
	void savePlaylistState() {
		if (layoutManager != null) {
			int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
				firstCompletelyVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, firstCompletelyVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Returns OFF when nothing is stored. The playlist, service and OFF fallbacks are reached only
	 * if the preferences object is null. An unknown stored string makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getSavedRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE", with
	 * SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Re-finds the seek bar, then takes one of two paths. If the service is not playing our list,
	 * the controls are reset to an idle "no track" state. Otherwise they mirror the service: the
	 * bar maximum is set to the duration and the position and labels are filled in once the
	 * service is prepared.
	 */
	private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Covers both "no service yet" and "service busy with another playlist". The list is
            // redrawn so no row keeps a playing status.
            if (audioService == null || !isPlayingOwnPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                showTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced only when nothing meaningful is shown, so an error
                    // message or a blanked title stays in place.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // A position of -1 means none is known; the bar and label fall back to 0 and
                    // "0:00".
                    int position = audioService.getCurrentPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

					// Duration is read again for the label; -1 likewise shows "0:00".
					duration = audioService.getDuration();
                    timeString = (duration != -1) ? TimeFormatter.format(duration) :
                            "0:00";

                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. Only user drags seek, and only on our
                // own playlist; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
								if (isPlayingOwnPlaylist()) {
									audioService.seekTo(progress);
								}
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        @Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The pause button appears only when the caller reports playing and the service plays our
     * list; otherwise the play button shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingOwnPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Caches the title text so it can be restored after a configuration change.
    private String statusText;

    /**
     * The text is stored even when the view is not found yet, so onSaveInstanceState can save it
     * and the next view lookup can show it.
     */
    private void setTitleText(String head) {
        statusText = head;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(head);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /** Shows toast. */
	private void showToast(String message) {
		// Null or empty messages are ignored. Otherwise the single shared Toast gets the new text
		// and is shown again.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Shuffling is applied to our list first. The service's list is shuffled too, unless it
     * already has the same order as ours; when both are one shared object, that check prevents a
     * second shuffle. The mode is then stored under "PLAYLIST_MODE", and a non-empty message is
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
		}

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. Any other mode resets the
     * shuffle drawable and tints it with the dimmer accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * The mode is pushed to the service and to our playlist, drawn, stored under "REPEAT_MODE",
     * and a non-empty message is toasted. A null message, as from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

        updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

    /**
     * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;
                default: {
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /** Playlist manager. */
    private void expandPlaylist() {
        // Registers an empty expander (id, modes, owning class) as the manager's current playlist,
        // then asks the manager service to fill it from the four resource arrays and save it to
        // Audio567800_playlist.json. The reply arrives as PLAYLIST_EXPANDED or ERROR, which ends
        // the animation started here.
        Intent expandIntent = new Intent(
				"com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio567800_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio567800/playlist_1007913_841869_567800";

		expander.loadMode = Playlist.LoadMode.AUTOMATIC;

		expander.shuffleMode = getSavedShuffleMode();

		expander.repeatMode = getSavedRepeatMode();

        // Identifies the owning activity.
        expander.activityClassName = getClass().getName();

		Audio567800_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio567800_track_files);
        expandIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio567800_track_titles);
        expandIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio567800_track_descriptions);
        expandIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio567800_track_types);
		expandIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
				"Audio567800_playlist.json");
        expandIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
		startRefreshAnimation();
	}

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * request is sent.
     */
    private void savePlaylist() {
        Intent expandIntent = new Intent(
				"com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.action.SAVE",
				null, this, Audio567800_PlaylistManager.class);
		expandIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
				"Audio567800_playlist.json");
		Audio567800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(expandIntent);
    }

    /** Playlist manager. */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to read Audio567800_playlist.json when it is no older than
        // maxAgeMillis; callers pass 86400000 ms, which is 24 hours, or 0. The reply is
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent(
				"com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.action.LOAD"
				, null, this, Audio567800_PlaylistManager.class);
		loadIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
				"Audio567800_playlist.json");
        loadIntent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /** Copies the service's playback state into the given playlist and hands it to the service. */
    private void transferServiceState(Playlist newList) {
        // Without a service or a list there is nothing to transfer. When the service has no list
        // at all, newList is simply handed over.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();
                // When the service holds another list than newList and that list is not the same
                // playlist, the method returns early, and the service keeps its own list, index and
                // state.
                if (serviceList != newList) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    // The service's stored index is kept only if it still points at the item the
                    // service is actually playing. Otherwise the current item is searched in
                    // newList, first as an item and then by uri; for example, a current item found
                    // at position 5 gives index 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                                serviceList.getItem(index),
                                audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves newList's own current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // When newList is the service's own instance, only this state copy and the
                // hand-over happen.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /** Plays the selected track. */
    private void playTrackAt(int index) {
        // The index is set before the adapter lookup, so the service receives a list already
        // pointing at the chosen track. With no adapter or no service, only that index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			// Starts the service with its play action and the track index, so playback continues
			// after the activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,  audioService.getClass());
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
            startService(intent);

            // titleView is dropped so the next setTitleText looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // If not yet bound, it binds with the same intent, and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed now.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/** Returns name of the sound type. */
	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException.
		int nameId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

    /** Returns true if the url differs from the one stored in lastBadHtml. */
    private boolean isNewHtml(String newHtml) {
        // A null uri counts as not new, so no fetch is made for it.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path exists.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * May be called from lookup callbacks. The task and pending item are cleared at once, and the
     * dialog work is posted to uiHandler. With no info, or the shared empty result (compared by
     * reference), the title is the item title and the status is blank. Otherwise the stream title
     * is appended after two line breaks, and the status lists online state, listener counts and
     * bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final AudioResult trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
				public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // Choose title and status.
                    String title, status;
                    if (trackInfo == null || trackInfo == AudioResult.empty()) {
                        title = item.title;
                        status = "";
                    } else {
			    String lineBreak = System.getProperty("line.separator");
			    title = (trackInfo.getTitle().length() > 0) ?
				item.title + lineBreak + lineBreak + trackInfo.getTitle() :
				item.title;

			    status = getString((trackInfo.status != 0) ?
				R.string.metadata_status_online :
				R.string.metadata_status_offline)
				+lineBreak +getString(R.string.metadata_current_listeners,
						trackInfo.currentListeners, trackInfo.uniqueListeners)
				+lineBreak +getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
				+lineBreak +getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
				+lineBreak +getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

					trackInfoTitle = title;
					trackInfoShoutcast = status;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

                    // Display the info dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);

                    isNewHtml(item.uri);
				}
            });
        }
    }

	/** Context menu items. */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Builds the context menu only for a valid row. Each entry's group picks the action and
		// its item id is the row index, which onContextItemSelected reads back. The ringtone entry
		// needs telephony, and the track info entry needs a non-null item.
		if (playlist != null && playlist.isValidIndex(index)) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID, index, 0,
						R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
        }
	}

	@Override
    public void onItemClick(final int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }

		playTrackAt(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/** Returns true if we're currently playing our own playlist. */
	private boolean isPlayingOwnPlaylist() {
        // True only when the service exists and its playlist matches ours; matching is decided by
        // Playlist.matches, not by object identity.
        return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index that onCreateItemContextMenu stored; NO_POSITION goes to
		// the superclass.
		int index = menuItem.getItemId();
		if (index == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(menuItem);
		}
		
		Intent intent;
		switch (menuItem.getGroupId()) {
		// Each sound type first needs the system write-settings grant. Without it,
		// requestSettingsPermission asks for it and resumes in onActivityResult; with it, the
		// storage permission check follows.
		case 1:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					handleSetSoundRequest(1, index);
                } else {
					requestSettingsPermission(1, index);
                }
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					handleSetSoundRequest(2, index);
                } else {
					requestSettingsPermission(2, index);
                }
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					handleSetSoundRequest(3, index);
                } else {
					requestSettingsPermission(3, index);
                }
			}
			break;
		case 4:		
			// Share builds the item's text and sends it with ACTION_SEND. If the text is empty,
			// the app-name fallback is used. A missing item or playlist shows an error toast
			// instead and sends nothing.
			intent = null;
			if (shareMenuEnabled) {
				int resId = 0;
				String nowPlaying = "";
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						nowPlaying = buildNowPlayingText(item);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppIdentity.getAppName(this, themeIndex));
						}
					} else {
						resId = R.string.error_could_not_get_selected_item;
					}
				} else {
					resId = R.string.error_no_playlist;
				}
				if (resId != 0) {
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                } else {
					intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				}
			}
			if (intent != null) {
				startActivity(intent);
			}
			break;
		case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup.
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
				if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_PROGRESS);
                }
            }
			break;
		case CACHE_MENU_PROGRESS_GROUP_ID:
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
				// Downloads the track and plays it when done. Live streams and non-downloadable
				// items are skipped.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator, so it is not
					// merged with an earlier one built from the same intent.
					int requestCode = IdGenerator.next();
					Playlist effectivePlaylist = playlist;
                    String title = item.title;

                    Intent playIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                    if (effectivePlaylist != null) {
                        playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", effectivePlaylist.id);
                    }
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio567800_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
                    }
                    // The play intent carries a PendingIntent that can reload this playlist from
                    // its JSON file, plus the list id and manager prefix.
                    Intent loadIntent = Audio567800_PlaylistManager.createLoadIntent(this,
                            "Audio567800_playlist.json");
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // If no PendingIntent could be created, nothing is downloaded and the menu
                    // event still counts as handled.
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly. Otherwise the same request goes
                    // through startService, which also starts the service.
                    if (cacheService != null) {
                        cacheService.download(item.uri, false, true, autoplayIntent);
                    } else {
                        Intent downloadIntent = new Intent(
                                    "com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                        startService(downloadIntent);
                    }

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case CACHE_MENU_QUEUE_GROUP_ID:
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
				// Queues a download without autoplay, under the same live-stream and downloadable
				// rules.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.queueDownload(item.uri);
                    } else {
                        Intent downloadIntent = new Intent(
                                "com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
				}
			}
			break;
		case CACHE_MENU_CANCEL_GROUP_ID:
            // Cancelling needs a bound cache service; otherwise nothing happens.
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(index);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case CACHE_MENU_RESET_GROUP_ID:
            // On the track currently loaded in the service, playback also seeks to 0. Either way
            // the stored progress for that uri is set to 0, and the list redraws when something
            // changed.
            if (audioService != null && playlist != null) {
				boolean updated = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
                    }
					updated = true;
                } else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(index), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
            }
			break;
		case CACHE_MENU_PLAY_CACHED_GROUP_ID:
		case CACHE_MENU_PLAY_GROUP_ID:
			{
                playTrackAt(index);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
            }
			break;
		case CACHE_MENU_PAUSE_GROUP_ID:
			// Pause and stop act only on the row that is the current track of the list the service
			// is playing; other rows are ignored.
			if (audioService != null && playlist != null) {
				boolean playing = (playlist.matches(audioService.getPlaylist()) &&
								   playlist.isCurrentIndex(index));
				if (playing) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
                            null, this,  audioService.getClass());
                    startService(intent);
				}
			}
			break;
		case CACHE_MENU_STOP_GROUP_ID:
			if (audioService != null && playlist != null) {
				boolean playing = (playlist.matches(audioService.getPlaylist()) &&
								   playlist.isCurrentIndex(index));
				if (playing) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
                            null, this,  audioService.getClass());
                    startService(intent);
				}
			}
			break;
		case CACHE_MENU_DELETE_GROUP_ID:
            // Removes the cached file for the track, directly or through a DELETE request to the
            // cache service.
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
				if (item != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(item.uri);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.lorrerel.rashed_almajid2.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", item.uri);
                        startService(cacheIntent);
                    }
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio567800_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Inflates the controls, wires the buttons and list, and restores saved state. It then either
	 * builds the playlist from resources or asks the playlist manager for it, unless the manager
	 * is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio567800_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

        if (playButton != null) {
			playButton.setOnClickListener(this);
		}

        if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

        button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppIdentity.getDefaultId(this);
        }

		// True when the track info dialog is showing or being prepared.
		boolean restoringTrackInfo;

		// A pending lookup item also means the dialog is being restored, even when the info dialog
		// itself was not showing.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_GOOD_HTML_KEY);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(IS_GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressStarted = savedInstanceState.getBoolean(START_PROGRESS_KEY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			restoringTrackInfo = false;
		}
		
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to play once the service connects; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the saved file: up to
        // 24 hours old normally, with 0 passed while track info is being restored. A
        // non-expandable playlist is built at once from the resource arrays.
        if (!Audio567800_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio567800_track_types, R.array.Audio567800_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio567800/playlist_1007913_841869_567800";

				expander = expander.fromResources(this,
						R.array.Audio567800_track_files, R.array.Audio567800_track_titles,
						R.array.Audio567800_track_descriptions,
						R.array.Audio567800_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;

				expander.shuffleMode = getSavedShuffleMode();

				expander.repeatMode = getSavedRepeatMode();

				// Identifies the owning activity.
                expander.activityClassName = getClass().getName();

                playlist = expander.build();
				refreshPlaylistView();
            }
        } else {
            // The manager is busy, so no new request is made; its reply reaches playlistReceiver
            // once onStart registers it. Only a fresh start recomputes the expandable flag, and a
            // running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio567800_track_types, R.array.Audio567800_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio567800_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        }
        
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

		// -1 selects the toolbar theme's text color for the controls.
		applyThemeColors(-1);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestSettingsPermission. If write-settings is now granted,
        // the pending sound request continues to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    handleSetSoundRequest(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then explains why the permission is needed. OK opens the system
     * write-settings screen for this package, and the result returns to onActivityResult with code
     * 50. Cancel, or dismissing the dialog, clears the pending request.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                    @Override
					public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
                            startActivityForResult(intent,  50);
                        } break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        } break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener() {
                    @Override
					public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

	@Override
	protected void onStart() {
		super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

		// Bind to our service.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.lorrerel.rashed_almajid2.audio.action.START",
					null, this, AudioService.class);
			// Player type 0 is sent with the bind intent, matching the PLAYER_TYPE extra used on
			// the play intents.
			intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
					new IntentFilter("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567800.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }
	
	/**
	 * Attaches or updates the adapter, restarts the cache sync when the cache service is bound,
	 * scrolls to the saved row, and runs any pending autoplay.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio567800));
        } else {
            PlaylistAdapter PlaylistAdapter = (PlaylistAdapter) adapter;
            if (PlaylistAdapter != null) {
                PlaylistAdapter.setPlaylist(playlist);
            }
        }
        // The cache sync also runs once the playlist is in the list.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay fires only when the service is stopped, or paused on another playlist. For
		// example, a service paused on our own list is left alone, and the pending index is still
		// cleared.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayIndex >= 0) {
					boolean serviceListIsListPlaylist =
							playlist.matches(audioService.getPlaylist());
					boolean needAutoplay = (audioService.isStopped() ||
							(audioService.isPaused() && !serviceListIsListPlaylist));
					if (needAutoplay) {
						playTrackAt(autoPlayIndex);
					}

					autoPlayIndex = -1;
                } else if (autoPlayPending) {
					boolean serviceListIsListPlaylist =
							playlist.matches(audioService.getPlaylist());
					boolean needAutoplay = (audioService.isStopped() ||
							(audioService.isPaused() && !serviceListIsListPlaylist));
					if (needAutoplay) {
						playTrackAt(0);
					}
				} else {
					// Nothing is pending, so the method returns before clearing autoPlayPending.
					return;
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the uri when the
	 * item has a url. With no title, the uri alone is used. The result is wrapped in the
	 * listening_to string. For example, title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += item.artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + item.album;
                            if (hasYear) {
                                nowPlaying += ", " + item.year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += ", " + item.year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += item.album;
                            if (hasYear) {
                                nowPlaying += ", " + item.year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += item.year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                if( item.hasUrl() ) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
					nowPlaying += item.uri;
				}
            } else {
                if (item.uri != null && item.uri.length() > 0) {
					nowPlaying = item.uri;
				}
            }
        }


		String listeningToText = getString(R.string.listening_to, nowPlaying);

		return listeningToText;
	}

	@Override
	protected void onStop() {
		super.onStop();

        // An expandable playlist is saved on each stop, unless the manager is still saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio567800_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, because it reads
        // activity.cacheService in the background.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

		// Unbind from our service, if bound.
		if (serviceBound) {
			unbindService(playerConnection);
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

        // These views are looked up again after restart.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the scroll row, player state and index in preferences each time the screen leaves
        // the foreground.
        savePlaylistState();

		configRetained = false;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called while the activity is being recreated for a configuration change.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);

        if (pendingTrackInfoItem != null) {
            icicle.putParcelable(IS_GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }

        icicle.putString(LAST_GOOD_HTML_KEY, lastBadHtml);
        icicle.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The dialog's scroll position is read only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        icicle.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        icicle.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        icicle.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        icicle.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        icicle.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        icicle.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        icicle.putBoolean(START_PROGRESS_KEY, progressStarted);
        icicle.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        icicle.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        icicle.putString(STATUS_TEXT_KEY, statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 means no swatch color. In that case the controls background is untouched and
		// applyThemeColors falls back to the theme color.
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(secondaryColor);
    }

    /** Applies the given control color, or the toolbar theme's color when it is -1. */
    private void applyThemeColors(int color) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value. accentColor starts
        // equal to primaryColor and becomes the theme's secondary text color when a toolbar theme
        // exists.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Stops the blink and forces the time visible, but only once currentTimeView has been found.
     */
    void showTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so it does not report back to this activity after it is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this,  audioService.getClass());
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
                break;

            case R.id.pause:
                 if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.prev: {
				if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
                break;

            case R.id.next:
				if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    } else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                // The toggle reads the saved mode, not the list's mode: SEQUENTIAL becomes
                // SHUFFLE, and anything else becomes SEQUENTIAL.
                final Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
                break;

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                final Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                } break;
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                } break;
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                } break;
                default:
                    break;
                }
            }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
			case DIALOG_INFO : {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				return new android.support.v7.app.AlertDialog.Builder(this)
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
			}
        case DIALOG_PROGRESS: {
            // Canceling this dialog stops the pending track info request.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            return dialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

	/**
	 * Before each showing of the info dialog, each section's heading, divider line and text are
	 * shown only when the field is non-empty. For the progress dialog, the lookup matching the
	 * pending item is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog_) {
		super.onPrepareDialog(id, dialog_);

		switch (id) {
		case DIALOG_INFO: {
			if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView body = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoArtist);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                body = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoAlbum);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                body = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoYear);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                body = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoShoutcast);
                        body.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }

				heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                body = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (body != null) {
                        body.setText(trackInfoDescription);
                        body.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out.
                            scrollView.post(
                                    new Runnable() {
                                            @Override
											public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }
            }
		} break;

        case DIALOG_PROGRESS: {
            // Live streams are fetched only when the uri differs from lastBadHtml; otherwise the
            // dialog opens with the empty result. Other items read metadata from an asset or from
            // the uri.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
						Downloads fetcher = new Downloads(new Audio567800DownloadResultCallback(this, item));
						trackInfoTask = fetcher;
                        fetcher.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
					LoadListener callback = new Audio567800TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Asset paths are joined with the playlist folder; for example, folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							AssetFileDescriptor file = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[] { file });
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and a
							// runnable built with the item is posted instead.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio567800ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
                        FileMetadataTask httpTask = new FileMetadataTask(callback);
						trackInfoTask = httpTask;
						httpTask.execute(new String[] { item.uri });
					}
                }
            } else {
                // With no pending item, the progress dialog is removed and the lookup is told as
                // failed. Posting defers the removal until the current showDialog call has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Audio567800TrackInfoErrorRunnable(this));
                }
            }
        } break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                case ONE_TRACK: {
                    checkedId = R.id.repeat_mode_single;
                } break;
                case ALL_TRACKS: {
                    checkedId = R.id.repeat_mode_all;
                } break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } break;

        case R.id.refresh: {
            // The scroll position is saved before the list is rebuilt by the expansion.
            savePlaylistState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
        } break;

        case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
				handled = false;
            }
        } break;

        case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
				handled = false;
            }
        } break;

        case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
				handled = false;
			}
        } break;

        case R.id.share: {
			String title = "";

			// With a prepared player, the share text is the service's now-playing text plus the
			// current item's url. Otherwise it is built from our list's current item, and if still
			// empty it falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String stateTitle = audioService.getNowPlayingText();
				if (stateTitle != null && stateTitle.length() > 0 &&
							!stateTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, stateTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasUrl()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppIdentity.getAppName(this, themeIndex));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
        } break;

        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } break;

        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } break;

        case R.id.stop: {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
        } break;

        default: {
            handled = false;
        }
            break;
        }

        if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
            }
        }

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio567800_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Records the request, then checks the storage permission. If granted, the sound is set at
     * once and the request cleared. If not, the user sees a rationale first when the platform
     * advises it, and then the permission is requested with the type as request code, finishing in
     * onRequestPermissionsResult.
     */
    private void handleSetSoundRequest(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                            @Override
							public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio567800.this,
                                            new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                } break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                } break;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener() {
                            @Override
							public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] {
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  type);
            }
        } else {
            switch (type) {
            case 1 : {
                setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
            } break;
            case 2 : {
                setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
            } break;
            case 3 : {
                setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
            } break;
            default:
                break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /** Asks the ringtone service to set the given track as the given sound type. */
    private void setRingtoneFor(int index, int type) {
        // Checks run in this order, each failing with a toast: storage mounted, a playlist, a
        // valid item, not a live stream, and telephony for ringtones. Only then is the item sent
        // to SetRingtoneService.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Below Android M no runtime grant exists, so this is always true there.
     */
    private boolean canWriteSettings() {
        boolean permission = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            permission = Settings.System.canWrite(this);
        }
        return permission;
    }

    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || (telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with the player's current track. doInBackground reads the activity's fields from a worker
	 * thread, and the list is redrawn only when something changed and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		Audio567800 activity;

		@Override
		protected void onPostExecute(Boolean updated) {
			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			// Nothing is checked without a playlist and a bound cache service.
			Playlist effectivePlaylist = activity.playlist;
			boolean updated = false;
			if (effectivePlaylist != null && activity.cacheService != null) {
				boolean enableCache = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When our list is the one playing, the service's current item is compared
					// with each row; otherwise the empty item is used.
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (playing ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						boolean current = item.matches(currentItem);

						if (activity.cacheService.isTracked(url)) {
							CacheItem currentInfo = activity.cacheService.getCacheItem(url);

							// A record marked downloaded whose file is gone, or whose cache is
							// disabled, loses the downloaded flag.
							if (currentInfo.downloaded) {
								boolean hasCacheFile = enableCache &&
										activity.hasCachedFile(currentInfo.fileName);
								if (!hasCacheFile) {
									activity.cacheService.setDownloaded(url, false);
									updated = true;
								}
                            } else {
								CacheItem.CacheState status = currentInfo.state;
								// A DOWNLOADED state without the flag becomes flagged when the
								// file exists, or is reset to NONE when it does not.
								if (status == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCacheFile = enableCache &&
											activity.hasCachedFile(currentInfo.fileName);
									if (hasCacheFile) {
										activity.cacheService.setDownloaded(url, true);
                                    } else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
									updated = true;
                                }
                            }

							CacheItem.CacheState status = currentInfo.state;
							// With auto-download on, queued downloadable items are queued again
							// with the service. A PLAYING or STREAMING record on any track other
							// than the current one is set to STOPPED.
							if (autoCache && (status == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
                            } else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
								if (!playing || !current) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}

						// The current track's state follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playing && current) {
							if (activity.audioService.isPlaying()) {
								boolean streaming = activity.audioService.isStreaming();
								activity.cacheService.setStatus(url, (streaming ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
								updated = true;
                            } else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
                    }
				} else {
					// Without the player service only the file checks run, so play states are left
					// as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						if (activity.cacheService.isTracked(url)) {
							CacheItem currentInfo = activity.cacheService.getCacheItem(url);

							if (currentInfo.downloaded) {
								boolean hasCacheFile = enableCache &&
										activity.hasCachedFile(currentInfo.fileName);
								if (!hasCacheFile) {
									activity.cacheService.setDownloaded(url, false);
									updated = true;
								}
							} else {
								CacheItem.CacheState status = currentInfo.state;
								if (status == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCacheFile = enableCache &&
											activity.hasCachedFile(currentInfo.fileName);
									if (hasCacheFile) {
										activity.cacheService.setDownloaded(url, true);
                                    } else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
                                }
                            }
						}
                    }
                }
            } else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
            }

			return new Boolean(updated);
        }
    }

    /**
     * Overridden with an empty body, so no superclass handling runs for this hint.
     */
    @Override
	protected void onUserLeaveHint() {
    }
}
