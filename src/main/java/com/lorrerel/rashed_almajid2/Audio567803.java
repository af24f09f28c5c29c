/*
 * Shows an audio playlist in a RecyclerView under a bar of playback controls, and drives playback
 * by binding to AudioService and sending it action intents, while a bound AudioCacheService tracks
 * downloads. The playlist comes from one of two places. onCreate builds a fixed playlist straight
 * from resource arrays, or asks Audio567803_PlaylistManager to load or expand one, which then
 * answers through local broadcasts handled by PlaylistManagerReceiver. Bindings and receivers
 * exist only between onStart and onStop. Until a service connects, audioService and
 * audioCacheService are null, and most handlers check for that first. The displayed playlist field
 * is shared with the service whenever the two match, and isServicePlayingCurrent decides whether
 * service updates and control presses apply to this screen. Track details use two dialogs: id 3
 * shows progress while metadata is fetched, then id 2 displays the result.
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
 * The activity listens to its own control buttons and acts as the row click handler and the row
 * context-menu builder that PlaylistAdapter calls back into.
 */
public class Audio567803 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Preference keys under which savePlaybackState writes the playlist's player state name and
     * current index into the activity's private preferences file.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is sent as the MAX_AGE_MILLISECS extra of the
     * playlist manager's load request; onCreate sends 0 instead when a track-info dialog was open
     * or loading.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachabilityChecker = new AndromoActivity.ParentReachabilityChecker();
    private static boolean enabledByDefault = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded, and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand; onStop saves the
     * playlist and onRestart reloads it only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. updateRefreshItem falls back to refreshPending while it is null.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * audioBound is true between onServiceConnected and unbinding. audioBindPending marks a
     * bindService call already made, so onStart does not bind a second time before the connection
     * callback arrives.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * -1 means not fetched yet; onCreate fills it from AppIdentity.getDefaultId, and share
     * messages pass it to AppIdentity.getAppName.
     */
    int defaultColor = -1;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Together with pendingPermissionTrack, this remembers a sound request while permissions are
     * asked for; -1 means none. The type values 1, 2 and 3 (ringtone, notification, alarm) are the
     * same numbers used as context-menu group ids and as permission request codes.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. refreshList or
     * onServiceConnected consumes it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track (index 0) is played once both the
     * playlist and the service are available, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the visible text instead of
     * queueing more toasts.
     */
    private Toast toast = null;
    // Blinks the current time label while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label's visibility. blinkVisible starts false, so the first tick
            // hides the label and the second shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Initial tints only; applyThemeColor replaces both during onCreate and again when the toolbar
     * swatch arrives.
     */
    private int onColor = -536870913;
    private int offColor = -536870913;

    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog is up, restored in
     * onCreate, applied in onPrepareDialog, and reset to 0 by showTrackInfo for newly fetched
     * info.
     */
    int trackInfoScrollY;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation under the key
     * StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by fillTrackInfo, read by onPrepareDialog, and saved in
     * onSaveInstanceState, so the dialog can be rebuilt after rotation without fetching again.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched while dialog 3 shows. It is saved as a parcelable,
     * so after recreation onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    AudioInfoTask trackInfoTask;
    /**
     * Volatile because it can be read and written off the main thread. isNewBadHtml compares
     * live-stream URIs against it, and only a URI different from this one starts a new stream
     * download in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheItem;

    private boolean blinkVisible;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. It is used to change dialogs after the current preparation pass has finished.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation;

    public Audio567803() {
        handler = new Handler();
        lastRotation = -1;
        blinkVisible = false;
    }

    /**
     * The share item is forced to always show as an action. The refresh item is kept only when
     * needRefreshAction is set, and a progress request made before the menu existed is replayed
     * here through updateRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base-class overload that takes the inflater and a boolean flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a resource array rather than written in code.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable() {
        return (parentReachabilityChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567803_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A topColor of -1 means no swatch colour, so the music bar background is left alone.
     * titleColor always goes to applyThemeColor, where -1 means "use the toolbar theme's text
     * colour".
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int titleColor) {
        if (topColor != -1) {
            toolbarColor = topColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    /**
     * Re-finds the seek bar and shows one of two states. The idle state applies when there is no
     * service, or the service is playing a different playlist: zeros and the no_track title.
     * Otherwise the controls are synced from the service's position and duration. The seek
     * listener is replaced on every call.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isServicePlayingCurrent also covers a null playlist, so a service busy with another
            // screen's list leaves these controls idle.
            if (audioService == null || !isServicePlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeLabel();
                // Redraws the rows so their per-track state matches the idle controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Service and track items.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Keeps a title the receivers have already set, such as an error message or
                    // stream text, unless the label is missing or still shows no_track.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentMs = audioService.getCurrentPosition();
                    String currentTimeText;
                    // The service reports -1 when the position is unknown; that case shows 0:00
                    // and an empty bar.
                    if (currentMs != -1) {
                        seekBar.setProgress(currentMs);
                        currentTimeText = TimeFormatter.format(currentMs);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    int totalMs = audioService.getDuration();
                    String totalTimeText;
                    if (totalMs != -1) {
                        totalTimeText = TimeFormatter.format(totalMs);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTime(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater posts itself again
                        // for as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check keeps the progress loop's own setProgress calls from
                        // being sent back to the service as seeks.
                        if (fromUser && (audioService != null)) {
                            // Only the playlist this screen shows can be seeked, but the label
                            // follows the thumb either way. For example, dragging to 65,000 ms
                            // shows the time formatted by TimeFormatter for that value.
                            if (isServicePlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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

    @Override
    public final void onItemClick(int clickedPosition) {
        if (clickedPosition < 0) {
            return;
        }
        // Get the service started.
        playTrack(clickedPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps run in order: inflate the controls, wire the buttons, set up the list, restore
        // saved fields, read the auto-play extra, then obtain a playlist. The playlist comes
        // either synchronously from resources, or through a manager request answered later by
        // broadcast.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567803_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout file instead of taking the stub's.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflatedView = musicStub.inflate();
            if (inflatedView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Add button listeners
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles their visibility repeatedly; the other buttons only need their listener.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is given a fixed size, so content changes do not trigger a relayout of the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched only once per instance, because -1 marks "not yet fetched".
        if (defaultColor == -1) {
            defaultColor = AppIdentity.getDefaultId(this);
        }

        boolean showingInfo;
        // These keys must exactly mirror the ones written in onSaveInstanceState, including
        // LastBad7Html; a mismatch silently restores null or the default.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress counts as showing info, which makes the later playlist
            // load use a maximum age of 0.
            if (pendingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh and expandability flags, so the branch further down does not
            // need to recompute them while the manager is busy.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        // See if we need to auto-play on startup.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The manager is idle, so this activity starts the playlist work itself. When the manager
        // is already loading or expanding, its broadcast will deliver the playlist instead.
        if (!Audio567803_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567803_track_types, R.array.Audio567803_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // For example, after a rotation with the info dialog open, this asks for the load
                // with age 0 instead of 86,400,000 ms.
                if ((showingTrackInfo) || (showingInfo)) {
                    maxAge = 0;
                } else {
                    maxAge = DEFAULT_MAX_PLAYLIST_AGE;
                }
                loadPlaylist(maxAge);
            } else {
                // Fixed playlists skip the manager completely. The playlist is built from the four
                // resource arrays with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id must stay identical to the one used in expandPlaylist, so both builds
                // describe the same playlist.
                expander.id = "Audio567803/playlist_1007913_841869_567803";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio567803_track_files, R.array.Audio567803_track_titles, R.array.Audio567803_track_descriptions, R.array.Audio567803_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = this.getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are already correct. Only a fresh start recomputes
            // them, and progress is shown again if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio567803_track_types, R.array.Audio567803_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio567803_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Set volume controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The hardware volume keys now control the music stream while this screen is in front.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the screen rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take its colours from the toolbar theme, because no swatch has
        // arrived yet.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * onColor is the given title colour, or, for -1, the toolbar theme's text colour; if the theme
     * attribute does not resolve (0), the previous onColor stays. offColor is the theme's
     * secondary text colour, computed with onColor passed along. Play, pause, prev, next and the
     * time labels get onColor. Shuffle and repeat start with offColor until their mode icons are
     * updated.
     */
    private void applyThemeColor(final int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                onColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            onColor = titleColor;
        }
        offColor = onColor;
        int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrResId), onColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(onColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(onColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(onColor);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the track index as the item id and the action as the group id,
        // so both can be read back here.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // This should be the header title, so ignore it.
            return (super.onContextItemSelected(item));
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        // Group 6 starts the track-info flow. Showing dialog 3 triggers onPrepareDialog, which
        // begins the fetch for pendingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
        } else if (groupId == 1) {
            // Setting a sound takes two steps. If the system write-settings permission is missing,
            // the settings screen comes first (result code 50); requestRingtoneSet then handles
            // the storage permission, using the sound type as the request code.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(1, trackIndex);
                } else {
                    requestWriteSettings(1, trackIndex);
                }
            }
        } else if (groupId == 2) {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(2, trackIndex);
                } else {
                    requestWriteSettings(2, trackIndex);
                }
            }
        } else if (groupId == 3) {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtoneSet(3, trackIndex);
                } else {
                    requestWriteSettings(3, trackIndex);
                }
            }
        } else if (groupId == 4) {
            // Group 4 shares a plain-text description of the chosen track through the system share
            // chooser, or shows an error toast when there is no playlist or no item.
            if (shareEnabled) {
                // Normal share description.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String message = describeItem(audioItem);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
        } else if (groupId == 11) {
            // Download the track and play it once it is ready.
            if (playlist != null) {
                // Group 11 downloads the track, then plays it. A PendingIntent that starts
                // AudioService with PLAY for this index is handed to the cache service, which
                // fires it once the download is ready.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from IdGenerator.
                    // PendingIntents with equal intents and request codes are treated as the same
                    // one, so a shared code could make these two collide with earlier ones.
                    int newRequestCode = IdGenerator.next();
                    Playlist pendingPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                    if (pendingPlaylist != null) {
                        playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", pendingPlaylist.id);
                    }
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX", Audio567803_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty())) {
                        playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio567803_PlaylistManager.createLoadIntent(this, "Audio567803_playlist.json");
                    // Embeds a second PendingIntent that loads the saved playlist file through the
                    // manager, so the started service can get the playlist without this activity.
                    playIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent startIntent = PendingIntent.getService(this, newRequestCode, playIntent, 0);

                    if (startIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return (true);
                    }
                    // A bound cache service is called directly; otherwise the same download is
                    // requested through a DOWNLOAD start intent with autoplay set.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, startIntent);
                    } else {
                        intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", startIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        } else if (groupId == 12) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Only downloadable items that are not live streams can be queued. Live streams
                // have no fixed file to cache.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                    } else {
                        intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        } else if (groupId == 13) {
            // Cancelling needs a bound cache service; without one, the selection does nothing.
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if ((groupId == 14) || (groupId == 15)) {
            // Groups 14 and 15 both play the chosen track.
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (groupId == 16) {
            // Pause and stop act only when the service is playing this playlist and the chosen row
            // is its current track; any other row is ignored.
            if (audioService != null && playlist != null) {
                boolean sameplaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                if (sameplaylist) {
                    // Send an intent to pause playback.
                    audioService.retryCount = 0;
                    // Resetting the retry count and turning auto-play off comes before the pause
                    // intent, so the service does not move on by itself.
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        } else if (groupId == 17) {
            if (audioService != null && playlist != null) {
                boolean sameplaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                if (sameplaylist) {
                    // Send an intent to stop playback.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        } else if (groupId == 18) {
            // Rewind the track to its start.
            if (audioService != null && playlist != null) {
                // Rewind seeks the service to 0 only for the current track. For any other track,
                // only its saved position in the cache is reset to 0. Rows are redrawn in either
                // case, so the change shows.
                boolean positionReset = false;
                boolean sameplaylist = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                if (sameplaylist) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    }
                    positionReset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    positionReset = true;
                }
                if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (groupId == 19) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        // Deleting goes to the bound cache service, or otherwise through a DELETE
                        // start intent.
                        audioCacheService.deleteCache(audioItem.uri);
                    } else {
                        intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
        } else {
            // Unknown groups fall through to the base class, which decides what the returned value
            // is.
            return (super.onContextItemSelected(item));
        }

        return (true);
    }

    /**
     * Each entry carries the row position as its item id, which onContextItemSelected reads back.
     * The info entry appears only when the item exists. The ringtone entry also needs telephony,
     * and the other entries follow their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Get the selected item.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Send an intent to play the current track.
                audioService.setPlaylist(playlist);
                // The service is reset before PLAY is sent, so a track retried by an earlier
                // failure starts cleanly.
                audioService.retryCount = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    i.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    i.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", 0);
                }
                i.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Send an intent to pause playback.
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                // Send an intent to stop playback.
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (viewId == R.id.prev) {

            // When the service is on another list, prev and next only change which row is current
            // here, and that row is shown by redrawing the adapter.
            if (isServicePlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {

            if (isServicePlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist is loaded; with none, they fall
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.share: {
                // The share text comes from the first source available. That is the service's
                // now-playing text plus the track URL when the service is prepared, or the
                // displayed current item, or finally the app name inside listening_to.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Report the current track, and its item.
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not reported as a track title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item1.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppIdentity.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                itemHandled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    // Send an intent to stop playback.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                itemHandled = true;
                break;

            // This menu choice only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.refresh:
                // The list position and player state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            default:
                itemHandled = false;
                break;
        }

        if (!itemHandled) {
            boolean superResult = super.onOptionsItemSelected(item);
            if (superResult) {
                itemHandled = true;
            }
        }
        return (itemHandled);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument. The
        // cancel listener covers back presses and touches outside the dialog, which press neither
        // button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestRingtoneSet(int ringtoneType, int trackNum) {
        // The request is recorded first, so the permission callbacks and the rationale dialog can
        // finish it later.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackNum;
        // Without storage permission there are two routes. A rationale dialog is shown when
        // Android asks for one, with the request made from the OK button; otherwise the request is
        // made directly. Either way the request code is the sound type, so
        // onRequestPermissionsResult can tell 1, 2 and 3 apart.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingPermissionType still equals ringtoneType here, because it
                                // was just set and nothing clears it before the button is pressed.
                                ActivityCompat.requestPermissions(Audio567803.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Just proceed.  We've already got access.
            switch (ringtoneType) {
                case 1: {
                    setTrackAsSound(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setTrackAsSound(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setTrackAsSound(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from requestRingtoneSet. Android delivers an
        // empty grantResults when the request is interrupted, which the length check treats as a
        // denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retry the operation.
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retry the operation.
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retry the operation.
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including codes passed to the base
        // class.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettings. If the permission is now granted,
        // requestRingtoneSet is entered again and continues with the storage permission step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            // Returning from the write settings screen.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtoneSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates trackInfoView and keeps it in a field, so onPrepareDialog can fill it
        // and onSaveInstanceState can read its scroll position. Both of its close paths clear
        // showingTrackInfo. Dialog 3 is the indeterminate progress shown while metadata loads.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling progress stops the fetch and forgets the item. removeDialog
                        // drops the cached dialog, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of the five sections (artist, album, year, stream statistics,
        // description) has a heading, a divider and a text. All three are shown only when the text
        // is non-empty, otherwise all are GONE. The title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted because, before layout, the ScrollView's content
                        // has no height yet, and scrollTo would be clamped to 0.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the fetch depends on the kind of item. A live stream is downloaded
            // only when its URI differs from lastBadHtml, otherwise the info is shown with empty
            // metadata. An asset is read through its file descriptor. Anything else goes by URI
            // through FileMetadataTask. Each task reports back to this activity through its
            // callback object.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Downloads shoutcastTask = new Downloads(new Audio567803DownloadResultCallback(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                LoadListener fileListener = new Audio567803TrackInfoLoadListener(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, and that leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // The fetch state is cleared, and the item is handed to a posted runnable,
                        // so no dialog changes happen while dialog 3 is still being prepared.
                        if (handler != null) {
                            handler.post(new Audio567803ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask remoteTask = new FileMetadataTask(fileListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The progress dialog is removed, with
            // a failure toast, on the next loop pass, because it cannot be removed while it is
            // still being prepared.
            if (handler != null) {
                handler.post(new Audio567803TrackInfoErrorRunnable(this));
            }
        }
    }

    void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        // The fetch state is cleared at once. The dialog swap is posted to the handler, so it runs
        // after the current callback or dialog preparation has returned.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters here: the progress dialog is removed, then the fields are
                    // filled and the scroll reset, and only then is dialog 2 shown, so
                    // onPrepareDialog reads the new values.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, AudioResult metadata) {
        String shoutcastText;
        // This compares identity with the shared empty instance, so only the exact object returned
        // by AudioResult.empty() counts as "no metadata".
        if ((metadata != null) && (metadata != AudioResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song". An empty stream title leaves just "Radio".
            trackInfoTitle = (metadata.getTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;
            // Five lines of stream statistics: online or offline (online when status is non-zero),
            // current and unique listeners, peak listeners, the listener maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always set to empty here, so onPrepareDialog hides those
        // sections for every fetched result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId;
                if (mode == Playlist.RepeatMode.OFF) {
                    itemId = R.id.repeat_mode_off;
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    itemId = R.id.repeat_mode_single;
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    itemId = R.id.repeat_mode_all;
                } else {
                    itemId = R.id.repeat_mode_off;
                }
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onPause() {
        // The list position and player state are written on every trip to the background.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // An unfinished fetch is cancelled and the service reference is dropped; unbinding itself
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    void savePlaybackState() {
        // Save the index of the first fully visible track, and also the playback state.
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example on an empty list, and is stored
            // as 0. refreshList reads this listIndex to scroll back.
            int trackNum = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackNum == -1) {
                trackNum = 0;
            }
            // This is the per-activity preferences file, separate from the named file used by
            // getPrefs for the modes. commit writes synchronously.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackNum);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key names here must match the reads in onCreate. If the dialog is not up,
        // TrackInfoScrollY is not written, and onCreate falls back to 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the track info scroll position if the dialog is up.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view at save time, so the last position the
                // user reached is kept.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Need to bind to the background service to control playback.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The controls reach it only
        // after onServiceConnected fills audioService.
        if ((!audioBound) && (!audioBindPending)) {
            audioBindPending = true;
            Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is guarded only by cacheBound, which onServiceConnected sets and
        // onStop clears.
        if (!cacheBound) {
            bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets it back to null, so the register/unregister calls stay paired.
        // All three use the local broadcast manager, so only in-app broadcasts arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before any service has connected, so the controls show their idle state until
        // onServiceConnected refreshes them.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist unless the playlist manager is already working on it.
        if (playlistExpandable && (!Audio567803_PlaylistManager.isSavingOrExpanding(this))) {
            // The save is skipped while the manager is already saving or expanding, so the two do
            // not overlap on the playlist file.
            savePlaylist();
        }

        // The background task reads this activity's service fields, so it is stopped before the
        // services are unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so later calls look them up again. progressUpdater also checks
        // seekBar, so its loop stops here.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static setCurrentPlaylist, not through intent
        // extras, so it must be set before the service starts.
        final Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.SAVE", null, this, Audio567803_PlaylistManager.class);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567803_playlist.json");
        Audio567803_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager. EXPANDED starts a new expansion and
        // returns; SAVED reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio567803_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_PLAYLIST_AGE);
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567803_PlaylistManager.class);
        // The playlist handed to the manager is built only from its id, modes and activity class
        // name. The manager gets the four resource array ids as extras, and saves the file after
        // expanding.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio567803/playlist_1007913_841869_567803";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio567803_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567803_track_files);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567803_track_titles);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567803_track_descriptions);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567803_track_types);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567803_playlist.json");
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows refresh progress, or marks it pending if the menu item does not exist yet.
        // PLAYLIST_EXPANDED or an expansion error hides it again.
        updateRefreshItem();
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The load's result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter makes
        // the receiver expand the playlist instead.
        final String filename = "Audio567803_playlist.json";
        final Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.action.LOAD", null, this, Audio567803_PlaylistManager.class);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private Runnable progressUpdater = new Runnable() {
        // Posts itself again every 1000 ms while the service is playing, and ends when playback
        // stops or onStop clears seekBar. SeekBar clamps a -1 progress into its range.
        @Override
        public final void run() {
            // Trigger an update of the slider.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentMs = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (currentMs != -1) {
                        seekBar.setProgress(currentMs);
                        currentTimeText = TimeFormatter.format(currentMs);
                    } else {
                        seekBar.setProgress(currentMs);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The mode is applied to the service and to the displayed playlist, the icon is updated, and
     * the mode is stored as REPEAT_MODE in the named preferences. A toast appears only for a
     * non-empty message, so menu choices, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the repeat mode on both the displayed and running playlists, if either exist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in offColor. ONE_TRACK uses the repeat-one
     * icon in onColor. ALL_TRACKS uses the plain icon and ends with an onColor SRC_IN tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The displayed playlist is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only re-shuffle the list if it's not the same one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the
                // displayed one. When the service holds the same object as playlist, that object
                // was just shuffled above, hasSameOrder is true, and it is not shuffled a second
                // time.
                boolean same = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Because the toast is reused, a fast series of taps replaces the text on screen instead
        // of queueing one toast per tap.
        if ((message != null) && (message.length() > 0)) {
            // Use one toast for quick changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file, separate from the per-activity file that savePlaybackState and
        // refreshList use.
        SharedPreferences preferences = getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", Context.MODE_PRIVATE);
        return (preferences);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key gives SEQUENTIAL. Enum.valueOf throws IllegalArgumentException for a
            // stored name that matches no constant. The fallback chain below (displayed playlist,
            // then service, then SEQUENTIAL) applies only when no preferences object is available.
            String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            // Get it from the existing playlists, if possible.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A missing key gives OFF. Otherwise this works the same way as getShuffleMode, with
            // service and playlist fallbacks used only when there are no preferences.
            String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            // Get it from the existing playlists, if possible.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // The write-settings permission exists from API 23; older systems are treated as always
        // allowing it.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return (canWriteSettings);
    }

    private void requestWriteSettings(int ringtoneType, int trackNum) {
        // The request is recorded before the dialog, so onActivityResult can finish it after the
        // settings screen. OK opens the system screen for this package with request code 50;
        // cancel, back or touching outside the dialog clears the request.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackNum;

        // Show a dialog explaining what we need, and let them choose to grant it, or not.
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg0) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's replies. LOADED and EXPANDED install the manager's playlist with the
     * stored modes, sync it with the service and redraw. NOT_LOADED triggers an expansion. A
     * failed expansion hides the refresh progress, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the playlist out of the playlist manager.
                boolean isServicePlayingShuffledClone = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                // The flag on the line above is computed before the playlist field is replaced,
                // because it compares the service's list with the old displayed list. It is true
                // when the service has no list or was playing the one now being replaced.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio567803_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIcons();
                    // A freshly loaded playlist is written back through the manager straight away.
                    savePlaylist();
                    if (isServicePlayingShuffledClone) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    // If the service was paused on this list, the paused time label starts
                    // blinking again.
                    if ((audioService != null) && isServicePlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, except that the playlist is not saved here (the
                // expand request already asked the manager to save it) and the controls are not
                // refreshed.
                boolean isServicePlayingShuffledClone = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio567803_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (isServicePlayingShuffledClone) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Make sure the animation is stopped when the item is hidden.
                hideRefreshItem();

            } else if (!"com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorrerel.rashed_almajid2.Audio567803.PlaylistManager.broadcast.ERROR".equals(action)) {
                // See when the error occurred.
                String statusStr = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
                // A STATUS extra holding a name that is not a PlaylistStatus constant makes
                // valueOf throw IllegalArgumentException.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING: {
                            // Make sure the animation is stopped when the error occurs.
                            hideRefreshItem();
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

    private boolean hasTelephony() {
        boolean hasTelephony;
        // Only a TelephonyManager that exists and reports PHONE_TYPE_NONE counts as having no
        // phone; a missing manager is treated as a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = true;
        } else {
            hasTelephony = false;
        }
        return (hasTelephony);
    }

    private void setTrackAsSound(int trackNum, int type) {
        // See if we have storage access.
        boolean hasStorageAccess = "mounted".equals(Environment.getExternalStorageState());
        // The literal "mounted" is the value of Environment.MEDIA_MOUNTED. After this check, live
        // streams are refused, and a ringtone needs telephony while notification and alarm sounds
        // do not. The work goes to SetRingtoneService with the item, the playlist folder and the
        // RingtoneManager type.
        if (hasStorageAccess) {
            if (playlist != null) {
                // Get the selected item.
                AudioItem item;
                if (playlist.isValidIndex(trackNum)) {
                    item = playlist.getItem(trackNum);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set streams as ringtones, notifications, or alarms.
                        String typeStr = getSoundTypeLabel(type);
                        // The message names the sound kind, such as ringtone, through
                        // getSoundTypeLabel.
                        String text = getString(R.string.unable_to_set_live_stream, typeStr);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhone = hasTelephony();
                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Need external storage to set a ringtone.
            String typeStr = getSoundTypeLabel(type);
            String text = getString(R.string.unable_to_set_no_external_storage, typeStr);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeLabel(int type) {
        int typeStringResId;
        // Callers here pass only the three RingtoneManager constants; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeStringResId = R.string.alarm_sound;
                break;

            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        String typeStr = getString(typeStringResId);
        return (typeStr);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        String eventName = ("Audio").toLowerCase() +
                "_event";
        return eventName;
    }

    private boolean isNewBadHtml(String html) {
        // False for null, and false for the same URI as the last recorded one, so a given stream
        // is not downloaded again.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    private boolean isCachedFilePresent(String fileName) {
        // The path comes from the cache service, and the file is checked on disk. CacheSyncTask
        // calls this from its background thread.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service holds a different playlist that does not match this one, the method
        // returns without touching the service, which keeps playing its own list. Otherwise the
        // service's current track is selected in the new list, the player state is copied over,
        // and the service is switched to the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist.
                    int oldTrackNum = servicePlaylist.getCurrentIndex();
                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the item is looked up in the new list, first by object and then by
                    // URI. For example, if the current item sits at index 5 in the new list, 5 is
                    // selected; if it is not found, -1 leaves the index unchanged.
                    if ((oldTrackNum == -1) || (!AudioItem.areSame(servicePlaylist.getItem(oldTrackNum), audioService.getCurrentItem()))) {
                        AudioItem oldTrack = audioService.getCurrentItem();
                        if (oldTrack != null) {
                            oldTrackNum = newPlaylist.indexOf(oldTrack);
                            if (oldTrackNum == -1) {
                                oldTrackNum = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        } else {
                            oldTrackNum = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackNum)) {
                        newPlaylist.setCurrentIndex(oldTrackNum);
                    }
                }
                // Reached both when the objects are the same and after re-indexing, so the
                // displayed list always gets the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily and cached; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetProgress() {
        // Unlike updatePlayerControls, this reuses the cached seek bar and only returns the bar
        // and label to the start.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    void updateRefreshItem() {
        // If the menu item isn't there yet, remember to show progress once it is.
        boolean waitNeeded;
        // Expanding the action view shows the refresh progress. Without the menu item,
        // refreshPending records the request, and onCreateOptionsMenu applies it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            waitNeeded = false;
        } else {
            waitNeeded = true;
        }
        refreshPending = waitNeeded;
    }

    private void hideRefreshItem() {
        // Always clears refreshPending, so a request recorded before the menu existed is not
        // replayed after the work has ended.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Runs whenever the cache service or a new track list arrives; the task itself skips the work
     * while either is missing.
     */
    private void syncCache() {
        // Only the newest task should report. Cancelling the old one makes it stop its loop, and
        // its onPostExecute skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and gets new playlists after that, so the
        // RecyclerView keeps one adapter.
        if (recyclerView.getAdapter() == null) {
            // Set the adapter to show the main GUI list.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567803);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();
        // Scroll to the last saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls back to the row saved by savePlaybackState; 0 when nothing was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean serviceHasList;
            boolean shouldPlay;
            // Auto-play runs only when the service is stopped, or is paused on a different
            // playlist (|| binds looser than &&). For example, a service paused on this same list
            // is left alone. The requested track is used once either way.
            if (autoPlayTrack >= 0) {
                serviceHasList = playlist.matches(audioService.getPlaylist());
                shouldPlay = (audioService.isStopped() || (audioService.isPaused()) && (!serviceHasList));
                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    serviceHasList = playlist.matches(audioService.getPlaylist());
                    shouldPlay = (audioService.isStopped() || (audioService.isPaused()) && (!serviceHasList));
                    if (shouldPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The current index moves even when nothing can play, so the row selection still changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        // Playback starts only when the adapter has an item at this index and the service is
        // connected.
        if ((item != null) && (audioService != null)) {
            // Save the current playlist in the service, and request playback of the selected track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next setTrackTitle looks the label up again.
            trackTitleView = null;
            // Needed if the service isn't bound yet.
            if (!audioBound) {
                // If the service is not bound yet, the same play intent is used for binding, and
                // onServiceConnected updates the controls later. When already bound, the controls
                // are refreshed now.
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Runs when the audio service binding completes. It refreshes the controls, restarts blinking
     * if the service is paused on this list, and then settles which playlist object both sides use
     * before applying any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            updatePlayerControls();
            if ((audioService != null) && isServicePlayingCurrent() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Update the service's copy of the playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist that matches this one, the
                // activity adopts the service's object, so both sides share it and later mode
                // changes touch one list. A null or empty service list receives this activity's
                // playlist instead. A non-empty list that does not match is left in place.
                if ((servicePlaylist != null) && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // This is where auto-play happens when the service connects after the playlist was
                // already shown.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Selects the shared cache file, merges this activity's own cache file into it, and
            // then reconciles the list with the cache.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio567803_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the pending cache item.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only changes the tint and keeps whatever drawable is shown. The other modes
            // reset the drawable to the shuffle icon in offColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        // Both modes come from the named preferences, so the icons follow the stored values.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isServicePlayingCurrent() {
        // This is the gate that most updates pass through: service broadcasts, the seek bar, prev,
        // next and the play/pause toggle act only when the service's playlist matches the
        // displayed one.
        boolean isServicePlayingCurrent = ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
        return (isServicePlayingCurrent);
    }

    private void startBlinking() {
        // The blink timer toggles the time label until hideTimeLabel stops it.
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    void hideTimeLabel() {
        // Stops blinking and leaves the label visible. Nothing happens while the time view has not
        // been looked up yet.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while playing this screen's
        // playlist; play shows in every other case.
        boolean showPlayingButtons = (playing && (isServicePlayingCurrent()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayingButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayingButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String describeItem(AudioItem item) {
        // For example, title "Song" with artist "A", no album and year "1999" gives "Song (A,
        // 1999)", followed by a space and the URI when the item has a URL. Without a title, only
        // the URI is used. Everything is wrapped in listening_to, and a null item wraps an empty
        // string.
        String audioDescription = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null && itemTitle.length() > 0)) {
                // Append the artist, album, and year to the title.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtistTag = ((artist != null) && (artist.length() > 0));
                boolean hasAlbumTag = ((album != null) && (album.length() > 0));
                boolean hasYearTag = ((year != null) && (year.length() > 0));
                if ((hasArtistTag || hasAlbumTag || hasYearTag)) {
                    String metadata = " (";
                    if (hasArtistTag) {
                        metadata += artist;
                        if ((hasAlbumTag)) {
                            metadata += ", " + album;
                        }
                        if ((hasYearTag)) {
                            metadata += ", " + year;
                        }
                    } else if ((hasAlbumTag)) {
                        metadata += album;
                        if ((hasYearTag)) {
                            metadata += ", " + year;
                        }
                    } else if ((hasYearTag)) {
                        metadata += year;
                    }
                    metadata += ")";
                    itemTitle += metadata;
                }
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
                audioDescription = itemTitle;

            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    audioDescription = item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, audioDescription);
        return (message);
    }

    private void setTrackTitle(String title) {

        // statusText is updated even when the view is missing, so the saved state and the title
        // checks elsewhere still see the latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // This is the audio service's receiver for updating the GUI based on the service's state.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist. For state
         * changes: Preparing shows pause and resets the time, Stopped resets and blanks the title
         * unless it shows no_track, Playing does a full refresh, Paused starts blinking. Every
         * state change redraws the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isServicePlayingCurrent()) {
                // Ignore this update.  It wasn't for us.
                return;
            }

            // Update the status text view.
            if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)) {
                // The extra holds a PlaybackState name; valueOf turns it back into the enum.
                String stateString = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
                intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Update the title and progress labels.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTimeLabel();
                        // Only update the title if we're playing a track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        hideTimeLabel();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        // The other states don't cause action.
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar and the label both move to the reported position, which defaults to
                    // 0.
                    int position = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Real text is blanked when the service is stopped
                // and a title other than no_track is showing, so a stopped player does not show
                // old stream text.
                String nowPlayingText = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Only update the title if we're playing a track.
                    boolean val = ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped));
                    if ((val) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)) {
                // Display any error message in the GUI.
                String message = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
                // Error text replaces the track title; TRACK_CHANGED matches no branch and changes
                // nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * doInBackground reads the activity's fields from a background thread and reconciles each
     * track's cache record. A downloaded flag is checked against the file on disk, and a
     * DOWNLOADED state against the file. With auto-download on, queued items are queued again, and
     * markers on tracks that are not playing become STOPPED. The playing track gets STREAMING,
     * PLAYING or PAUSED. It returns whether anything changed, and the main thread then redraws.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio567803 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache states of the displayed playlist in line with the files and the player.
            Playlist playlist = activity.playlist;
            // Reconciliation needs both a playlist and the cache service; otherwise the task
            // reports no change.
            boolean playlistModified = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean relevantPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Outside the service's playlist, the placeholder from AudioItem.empty() is
                    // compared instead of the service's current item.
                    AudioItem serviceTrack = relevantPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();
                    playlistModified = false;
                    // isCancelled is checked before each track, so a newer syncCache call stops
                    // this loop early.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        boolean isItemPlaying = audioItem.matches(serviceTrack);
                        if (activity.audioCacheService.isTracked(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                            if (cacheItem.downloaded) {
                                // Make sure the file exists.
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    // The flag says downloaded but caching is off or the file is
                                    // gone, so the flag is cleared.
                                    activity.audioCacheService.setDownloaded(uriString, false);
                                    playlistModified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The state says DOWNLOADED but the flag is off. The flag is set
                                // when the file exists; otherwise the state becomes NONE.
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                playlistModified = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && ((!relevantPlaylist) || (!isItemPlaying))) {
                                // Only the service's current track on this playlist may keep a
                                // PLAYING or STREAMING marker; any other track gets STOPPED.
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                playlistModified = true;
                            }
                        }
                        if (relevantPlaylist && isItemPlaying) {
                            // Service state.
                            if (activity.audioService.isPlaying()) {
                                // The playing track is marked according to how the service is
                                // playing it: STREAMING, PLAYING, or PAUSED when paused.
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                }
                                playlistModified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                playlistModified = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run, and no playback markers are
                    // touched.
                    final int trackCount = activity.playlist.size();
                    playlistModified = false;
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        if (activity.audioCacheService.isTracked(uriString)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                            if (cacheItem.downloaded) {
                                // Make sure the file exists.
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            }
                            playlistModified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean carries the result to onPostExecute.
            return (new Boolean(playlistModified));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so it can touch the adapter. It redraws only
            // when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
