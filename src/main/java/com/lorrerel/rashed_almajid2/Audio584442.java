/*
 * Shows a fixed playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks downloaded copies of tracks. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so service and receiver callbacks
 * arrive only between those two calls. The playlist is either built in onCreate from four resource
 * arrays or, when expandable, loaded or expanded by Audio584442_PlaylistManager, which answers
 * through PlaylistManagerReceiver. Each new playlist is reconciled with the one the service holds
 * and shown through refreshList. Context menu picks set a track as a ringtone, notification or
 * alarm sound after permission steps, share text, show track metadata in a dialog or drive the
 * cache, while CacheSyncTask reconciles cache states in the background.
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
import android.graphics.Color;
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
 * The activity is its own button listener and also the adapter's item-click and context-menu
 * callback, so refreshList passes this instance to PlaylistAdapter in all three roles.
 */
public class Audio584442 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; it is saved
     * under "StatusText", and its comparison with the no_track string decides whether later
     * updates may overwrite the title.
     */
    private String statusText;

    /**
     * Ids for the managed dialogs opened with showDialog and built in onCreateDialog;
     * onPrepareDialog fills the track info dialog and starts the fetch for the progress dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_FETCHING_TRACK_DATA = 3;

    //menu group IDs
    static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each context group is passed to menu.add as the group id, with the track position as the
     * item id, so onContextItemSelected reads the action from the group and the track from the
     * item id. Ringtone, notification and alarm groups also serve as permission request codes.
     */
    static final int CONTEXT_GROUP_NOTIFICATION = 2;
    static final int CONTEXT_GROUP_ALARM = 3;
    static final int CONTEXT_GROUP_SHARE = 4;
    static final int CONTEXT_GROUP_TRACK_INFO = 6;
    static final int CONTEXT_GROUP_ITEM_PAUSE = 16;
    static final int CONTEXT_GROUP_ITEM_STOP = 17;
    static final int CONTEXT_GROUP_ITEM_RESTART = 18;

    /**
     * Cache groups send the selected track's URI to AudioCacheService, either through the bound
     * service or, when it is not bound, through an intent that starts it.
     */
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_QUEUE_FOR_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CACHE_CANCEL = 13;
    static final int CONTEXT_GROUP_PLAY = 14;
    static final int CONTEXT_GROUP_CACHE_PLAY = 15;
    static final int CONTEXT_GROUP_CACHE_DELETE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to tell that
     * screen's return apart from other results.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Each receiver is registered with the local broadcast manager in onStart only when its field
     * is null and set back to null after unregistering in onStop, which keeps registration to one
     * per start.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken from the binder's serviceRef when the connection is made; it stays null until then and
     * is cleared in onDestroy, so every control path checks it before use.
     */
    private AudioService audioService;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; saved in onSaveInstanceState and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the track info dialog; they survive recreation
     * through the saved state so the dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set before showDialog(DIALOG_FETCHING_TRACK_DATA), read
     * by onPrepareDialog, and cleared by showTrackInfo or by cancelling the progress dialog. It is
     * also saved, so a fetch in progress restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or download task, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    AudioInfoTask trackInfoTask;
    /**
     * URL whose last response could not be used; isNewHtml compares against it to skip querying
     * that stream again. Being volatile, a write on any thread is visible to readers on other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource playlist must go through the playlist
     * manager; onRestart and onStop then load, expand or save through the manager instead of using
     * the list built in onCreate.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Tracks the cache binding so onStart binds once and onStop unbinds only what was bound.
     */
    private boolean cacheServiceBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Refresh action captured in onCreateOptionsMenu; null while the menu has not been built or
     * the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it later; also saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button or
     * cancel.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows; it can be replaced by the service's own instance when both
     * match, or by the manager's last playlist after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheApi dataTask;

    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not looked up yet. onCreate fills it from AppIdentity, and share text later passes
     * it to AppIdentity.getAppName.
     */
    int defaultColor = -1;
    /**
     * The pending pair holds the context group and the track position across the permission prompt
     * or the write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Tints for the transport controls; applyThemeColor recomputes both, and the shuffle and
     * repeat icons use inactiveColor when off and activeColor when on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindRequested stops onStart from binding again while a bind is still waiting for
     * onServiceConnected; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when an entry is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the blinking time label, flipped on each blink tick.
     */
    private boolean blinkState = false;

    private final Handler handler = new Handler();  //run on UI thread
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed once, by
     * whichever of onServiceConnected or refreshList first has both a playlist and the service.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about "material".
     */
    private static AndromoActivity.ParentReachabilityChecker helper
        = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * On connect it stores the service, refreshes the controls, starts the blink when this list is
	 * paused, reconciles the UI playlist with the service's, plays any pending auto play track and
	 * finally redraws the shuffle and repeat icons from preferences.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder audioBinder = (ServiceBinder)binder;
			audioService = (AudioService)audioBinder.serviceRef.get();
			serviceBound = true;
			refreshControls();

            // A paused track of this list blinks its current time, the same as the Paused
            // broadcast handled by AudioServiceReceiver.
            if (audioService != null && isPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation needs both sides; if the playlist is not ready yet,
            // PlaylistManagerReceiver syncs it with the service later.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                //if the audio service came back with a playlist...
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    //if the UI and service loaded the same playlist...
                    if (playlist.matches(svcPlaylist)) {
                        //use whatever the service has
                        playlist = svcPlaylist;
                        // Each hand-over of a playlist here resets the service's retry counter and
                        // turns its auto play off.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter
                            = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    //no playlist in the service; use the one from the UI
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over autoPlayPending, and both are cleared so a
                // later reconnect does not start playback again. Example: launched with
                // AutoPlayTrack 3, the first connection plays track 3 and autoPlayTrack becomes
                // -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons come from the stored preferences, not from the playlist just adopted.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
		}
	};

    /**
     * On connect it selects the shared "audio_cache.dat" cache, merges this activity's own cache
     * file into it and then starts a CacheSyncTask against the selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService)cacheBinder.serviceRef.get();
            cacheServiceBound = true;

            // The shared cache is selected before merging so the per-activity entries land in it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio584442_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio584442.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Only the flag and dataTask are cleared; audioCacheService keeps its reference.
            dataTask = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible; the timer starts when
     * playback of this list pauses, and stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = (blinkState) ? View.VISIBLE : View.INVISIBLE;

                currentTimeView.setVisibility(visibility);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service, then re-posts itself one second
     * later only while the service is playing, so the chain ends once playback stops;
     * refreshControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position, and the label shows
                    // "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A missing TelephonyManager counts as having service; only a phone type of PHONE_TYPE_NONE
     * gives false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M) no runtime grant exists, so the result is true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * Builds "title (album, year, artist)" with only the parts that are non-empty, then appends
     * the item's URI when hasUrl is true. Example: title "Song", album "A", no year, artist "B"
     * gives "Song (A, B)". An empty title falls back to the URI alone, and the result is always
     * formatted through the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);

                if (hasAlbum || hasYear || hasArtist) {
                    // The bracket is added only when at least one of album, year or artist is
                    // present, so a bare title gets no empty "()".
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }

                text = title;

                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * With WRITE_EXTERNAL_STORAGE already granted it sets the sound at once and clears the pending
     * pair. Otherwise it shows a rationale dialog or asks directly, using the context group as the
     * request code, and onRequestPermissionsResult finishes the job from the pending pair.
     */
    private void requestWritePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            //just use the last selected track
            int index = pendingRequestType;

            // Any code other than the three sound groups does nothing here, and the pending pair
            // is still cleared.
            switch (requestCode) {
                case CONTEXT_GROUP_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored code; Cancel, any other button and
                // dismissing the dialog clear the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonId) {
                            switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio584442.this,
                                        new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Stores the pending pair and asks the user; OK opens the write-settings screen for this app
     * with REQUEST_CODE_WRITE_SETTINGS, and onActivityResult then continues with
     * requestWritePermission. The pair must survive the trip, so only Cancel or dismissal clear
     * it.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //go to the permission confirmation activity
                            Intent intent
                                = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package URI makes the settings screen open for this app.
                            intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
                            startActivityForResult(intent,
                                REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    /**
     * One listener serves both buttons, so callers must switch on the button id; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder
            = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Applies the mode to the UI playlist, then to the service's playlist, redraws the icon,
     * stores the mode in preferences and shows the prompt when it is non-empty. Shuffling happens
     * only when switching to SHUFFLE; SEQUENTIAL changes only the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list already has the same order as the just-shuffled UI list,
                // it is not shuffled a second time, so both stay in the same order; with no UI
                // playlist the service list is shuffled on its own.
                boolean sameList = (playlist == null) ? false : svcPlaylist.hasSameOrder(playlist);

                if (!sameList) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                // Stored by enum name; getPlaylistMode reads it back with valueOf, so renaming an
                // enum constant breaks the stored value.
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * With the refresh action present it expands its action view and clears the flag; without it
     * the flag is set so onCreateOptionsMenu calls this again once the action exists.
     */
    void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when present and always clears the pending flag, so a
     * later menu rebuild will not restart the progress.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field.
     */
    private void refreshControls() {
        //update the UI whenever the service is bound

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls go live only when the service holds this activity's playlist; otherwise
            // everything is reset to the idle "no track" look.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text is written only when there is no title view
                    // yet, no status text, or the status shows the no_track text, so an error
                    // message or other status is kept.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int currentTime = audioService.getCurrentPosition();
                    String timeText = "0:00";

                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        timeText = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    // A duration of -1 is shown as "0:00", like an unknown position.
                    int totalTime = audioService.getDuration();

                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // Starts the once-a-second progress chain; each call while playing posts
                    // another run.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on every refresh; a user drag seeks only while
                // this playlist is the service's, but the time label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else { //nothing is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();

                // The list is redrawn so any per-row playing state is cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The pause button shows only when asked and this playlist is the service's; exactly one of
     * play and pause is visible whenever both views exist. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean pause = showPause && isPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily and the call is a no-op when the layout has no such view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Clears the task and pending item at once, then on the UI handler closes the progress dialog,
     * builds the dialog fields from the item and the result, and opens the track info dialog. The
     * metadata callbacks call this when a fetch finishes.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCHING_TRACK_DATA);

                    String shoutcast = "";

                    // AudioResult.empty() is compared by identity. Any other result adds the
                    // stream's title and listener statistics. Example: title "Radio" and stream
                    // title "Song" give "Radio", two line breaks, then "Song".
                    if (result != null && result != AudioResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String radioTitle;

                        if (result.getTitle().length() > 0) {
                            radioTitle = item.title + newLine + newLine + result.getTitle();
                        } else {
                            radioTitle = item.title;
                        }

                        trackInfoTitle = radioTitle;
                        // A nonzero status shows the online text; the block then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = ((result.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline));
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners)
                            + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Cancels any running metadata task and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list scroll position and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the pending fetch item so onCreate restarts the fetch, plus the dialog fields, refresh
     * flags and status text. The keys must match the ones read in onCreate, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is shown and its view exists;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The track info dialog gets its content view stored in trackInfoView for onPrepareDialog.
     * Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
     * showDialog builds it anew and onPrepareDialog starts a fresh fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case DIALOG_FETCHING_TRACK_DATA:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_FETCHING_TRACK_DATA);
                            }
                        }
                    }
                );
                return pd;
        }
    }

    /**
     * For the track info dialog it fills each section and hides its heading, divider and text when
     * the field is empty. For the progress dialog it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView
                        .findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text.
                        String info = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                        textView.setText(info);
                    }

                    // Artist, album, year, shoutcast and description follow the same show-or-hide
                    // pattern with their own view ids.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);

                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    infoView = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView
                        .findViewById(R.id.description_heading);

                    lineView = trackInfoView.findViewById(R.id.description_line);

                    infoView = (TextView)trackInfoView
                        .findViewById(R.id.description_text);

                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            // The scroll is posted, so it runs on a later pass of the message loop
                            // after the new description text has been set.
                            final ScrollView scrollView
                                = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams are queried with a Downloads task unless their URL last gave an
            // unusable response, in which case the dialog opens with an empty result. Assets are
            // read through AssetMetadataTask, and other items through FileMetadataTask on their
            // URI.
            case DIALOG_FETCHING_TRACK_DATA:
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        //only query the stream again if its last response was usable
                        if (isNewHtml(item.uri)) {
                            // pendingItem is set again so the value survives until the task's
                            // callback calls showTrackInfo.
                            pendingItem = item;

                            Downloads downloads
                                = new Downloads(new Audio584442DownloadResultCallback(this, item));
                            trackInfoTask = downloads;
                            downloads.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, AudioResult.empty());
                        return;
                    }

                    pendingItem = item;
                    LoadListener listener = new Audio584442TrackInfoLoadListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String filePath = item.uri;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder uses the URI as given.
                            String folder = playlist != null ? playlist.folder : null;

                            if (!(folder == null || "".equals(folder))) {
                                filePath = folder + "/" + filePath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            return;
                        } catch (IOException ioException) {
                            // When the asset cannot be opened, the task state is cleared and the
                            // dialog is shown from the item's own fields through a posted
                            // runnable.
                            ioException.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio584442ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    }

                    FileMetadataTask task = new FileMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                    return;
                }

                // No pending item leaves only the error runnable, which is posted to the handler.
                if (handler != null) {
                    handler.post(new Audio584442TrackInfoErrorRunnable(this));
                }
                break;
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Uses the static checker shared by all instances.
     */
    @Override protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio584442_activity_title);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers may pass only the ringtone, notification and alarm types.
     */
    private String getSoundTypeName(int type) {
        int typeResId;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
        }

        return getString(typeResId);
    }

    /**
     * Checks, in order, mounted external storage, an existing playlist, a valid position, a
     * non-stream item and, for ringtones only, a phone radio, with a long toast for each failure.
     * On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                .show();
            return;
        }

        AudioItem item = null;

        if (playlist != null) {
            // An invalid position leaves item null, which ends in the could-not-get-selected-item
            // toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Notification and alarm sounds may be set on any device; a ringtone needs
            // hasCellularService.
            if (hasCellularService() || type != RingtoneManager.TYPE_RINGTONE) {
                Intent intent
                    = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the control stub, wires the buttons, sets up the list, restores saved state, reads
     * the auto play extra and then picks the playlist source before binding happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio584442_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it with the
            // stub's.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; a recreated instance starts at -1 and looks it up again.
        if (defaultColor == -1) {
            defaultColor = AppIdentity.getDefaultId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch in progress also counts as restoring track info, which changes the max age
            // passed to loadPlaylist below.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            refreshInProgress = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // -1 when the extra is missing, which means no auto play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto play by index comes only from autoPlayTrack; the pending flag starts cleared.
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is requested from it and arrives through
        // PlaylistManagerReceiver; otherwise the playlist is built at once from the resource
        // arrays and shown.
        if (!Audio584442_PlaylistManager
            .isLoadingOrExpanding(this)) {
            //check whether this playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio584442_track_types, R.array.Audio584442_track_files);

            if (playlistExpandable) {
                //get the playlist from the intent service/receiver
                needRefreshAction = true;
                // Passes a max age of 0 while a track info dialog is shown or being restored, and
                // 86400000 ms, that is 24 hours, otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistBuilder
                    = new Playlist.PlaylistExpander(this);

                // The same playlist id is set in expandPlaylist, so both paths build lists with
                // one id.
                playlistBuilder.id = "Audio584442/playlist_1007913_841869_584442";

                Playlist.PlaylistExpander trackBuilder
                    = playlistBuilder.fromResources(this, R.array.Audio584442_track_files,
                        R.array.Audio584442_track_titles,
                        R.array.Audio584442_track_descriptions,
                        R.array.Audio584442_track_types);

                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from preferences, so the built list starts in the user's
                // last chosen modes.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();

                playlist = trackBuilder.build();

                //show the list
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start because a
            // restored state already carries them; the playlist then comes through the receiver.
            if (savedInstanceState == null) {
                //the playlist will not be available until the playlist manager finishes
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio584442_track_types, R.array.Audio584442_track_files);
            }

            // A running expansion shows refresh progress now, or once the menu exists.
            if (Audio584442_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE tells applyThemeColor to take the text color from the toolbar theme.
        applyThemeColor(Color.WHITE);
    }

    /**
     * For an expandable playlist it refreshes ads and asks the manager's stored status: EXPANDED
     * starts a new expansion, and SAVED reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus managerStatus = Audio584442_PlaylistManager.readStatus(this);

            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (managerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service once per start with the START action, binds the cache service when
     * not bound, registers the three receivers and refreshes the controls, which show idle until
     * onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null,
                this, AudioService.class);

            // Player type 0 is also sent by the play button and the download-and-play intent.
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //register a broadcast receiver to get audio updates
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter;

            receiverFilter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter swapReceiverFilter;

            swapReceiverFilter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
            swapReceiverFilter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
            swapReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, swapReceiverFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshControls();
    }

    /**
     * Saves an expandable playlist through the manager unless it is already saving or expanding,
     * cancels the sync task, unbinds both services, unregisters the receivers and stops refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
            && !Audio584442_PlaylistManager
            .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes setTrackTitleText and refreshControls look them up again
        // after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The request code equals the context group, and on a grant the sound is set for the stored
     * track position. The pending pair is cleared in every case, including codes handed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingRequestType;

                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingRequestType;

                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int index = pendingRequestType;

                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * On return from the write-settings screen it checks the permission again; if it is now
     * granted and a request is pending, the flow continues to the storage permission step,
     * otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            //the system state may have changed
            if (canWriteSettings()) {
                //the operation should continue
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestWritePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                //cancel the request
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty or null messages are ignored; the shared toast is created on first use.
     */
    private void showToast(String message) {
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

    /*
     * Sets colors for the current theme
     */
    private void applyThemeColor(int color) {
        int theme;

        if (color == Color.WHITE) {
            theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);

            // When the toolbar theme attribute does not resolve, activeColor keeps its earlier
            // value, and inactiveColor ends up equal to it.
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        theme = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
                activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether or not audio is running;
     * the receivers and most control updates use it to decide whether this screen owns playback.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A white toolbar background leaves the controls bar color unchanged; the body text color
     * always goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchBackground,
        int toolbarSwatchBodyText) {

        if (toolbarSwatchBackground != Color.WHITE) {
            toolbarColor = toolbarSwatchBackground;

            LinearLayout controlsView
                = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(toolbarSwatchBodyText);
    }

	/**
	 * Reads the value stored by setRepeatMode, defaulting to OFF; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
	       		"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			}

			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}
	
	/**
	 * Reads the value stored by setShuffleMode, defaulting to SEQUENTIAL, with the same valueOf
	 * rule for unknown names.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Shuffle and repeat are stored in this named file, while the list position uses the
	 * activity's own preferences from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public void onClick(View button) {
        //the user has pressed a button in the UI

        int viewId;

        if (button == null) {
            return;
        }

        viewId = button.getId();

        // Play always hands this playlist to the service, so pressing it takes playback over from
        // any other list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

                // Starts at the playlist's current index, or at 0 when there is no playlist.
                int start = (playlist != null) ? playlist.getCurrentIndex() : 0;

                intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", start);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it holds this list; otherwise they
            // move the list's cursor without starting playback, or toast when there is no
            // playlist.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            //toggle the shuffle mode
            Playlist.ShuffleMode mode = getPlaylistMode();
            String prompt;

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                prompt = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                prompt = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(mode, prompt);
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            String prompt;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Example: a stored
            // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs prompt.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    prompt = getString(R.string.repeating_current_song);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    prompt = getString(R.string.repeat_is_off);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    prompt = getString(R.string.repeating_all_songs);
                    break;
                default:
                    return;
            }

            setRepeatMode(mode, prompt);
        }
	}

    /**
     * Updates the service first, then the playlist, the icon and the stored preference, and shows
     * the prompt when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();

            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator
            = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only switches the tint to the active color and keeps whatever icon is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator
            = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state and the
     * current track in the activity's preferences; refreshList scrolls back to the stored row.
     */
    void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex
                = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();

                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }


    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restarts the cache
     * sync when the cache service is bound, restores the saved scroll row and then handles pending
     * auto play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio584442));
        } else {
            PlaylistAdapter adapter
                = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio584442.this;
            cacheSyncTask.execute();
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // A stopped service plays the requested track, and a paused one does only when it
            // holds a different list; a playing service is left alone. Example: with AutoPlayTrack
            // 2 and the service paused on this same list, nothing plays and autoPlayTrack becomes
            // -1.
            if (autoPlayTrack >= 0) {
                boolean svcPlaylistMatch
                    = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!svcPlaylistMatch) {
                        //replace any existing playlist with this one
                        playTrack(autoPlayTrack);
                    }
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean svcPlaylistMatch
                    = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!svcPlaylistMatch) {
                        //replace any existing playlist with this one
                        playTrack(0);
                    }
                }
            } else {
                // With nothing pending the method returns early, leaving autoPlayPending as it
                // was.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands the manager a playlist carrying the id, modes and activity class, then starts the
     * EXPAND action with the four resource array ids, the JSON filename and a request to save
     * afterwards. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent
            = new Intent("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio584442_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder
            = new Playlist.PlaylistExpander(this);

        playlistBuilder.id = "Audio584442/playlist_1007913_841869_584442";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        Audio584442_PlaylistManager.setLastPlaylist(playlistBuilder.build());
        //side-effect: the expand task will know the shuffle and repeat mode

        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio584442_track_files);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio584442_track_titles);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio584442_track_descriptions);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio584442_track_types);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME",
            "Audio584442_playlist.json");
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

	/**
	 * An invalid position or missing playlist leaves the menu empty. Track info needs a non-null
	 * item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		//creates the context menu for a playlist item
		
		int groupId;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                groupId = CONTEXT_GROUP_TRACK_INFO;

                menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularService()) {
                groupId = CONTEXT_GROUP_RINGTONE;

                menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                groupId = CONTEXT_GROUP_NOTIFICATION;

                menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                groupId = CONTEXT_GROUP_ALARM;

                menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                groupId = CONTEXT_GROUP_SHARE;

                menu.add(groupId, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * The item id is the track position and the group id is the action; an id of -1 and unknown
     * groups go to the base class. All handled groups end by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();

        if (selectedItem == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        Intent shareIntent = null;
        int message;
        AudioItem audioItem;

        switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Setting pendingItem before showDialog lets onPrepareDialog start the
                        // fetch for this track.
                        pendingItem = audioItem;
                        showDialog(DIALOG_FETCHING_TRACK_DATA);
                    }
                }
                break;
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // If settings are writable the flow moves to the storage permission step,
                    // otherwise to the write-settings screen first; both paths end in setAsSound.
                    if (canWriteSettings()) {
                        requestWritePermission(CONTEXT_GROUP_RINGTONE, selectedItem);
                    } else {
                        handleWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, selectedItem);
                    }

                    return true;
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(CONTEXT_GROUP_NOTIFICATION, selectedItem);
                    } else {
                        handleWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, selectedItem);
                    }

                    return true;
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(CONTEXT_GROUP_ALARM, selectedItem);
                    } else {
                        handleWriteSettingsPermission(CONTEXT_GROUP_ALARM, selectedItem);
                    }

                    return true;
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedItem);

                        if (audioItem != null) {
                            // The share text is built from the selected item, not from what is
                            // playing.
                            String text = nowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppIdentity.getAppName(this,
                                    defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            message = R.string.error_could_not_get_selected_item;

                            Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = R.string.error_no_playlist;

                        Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null) {
                        // Only downloadable, non-stream items are downloaded.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because Android treats PendingIntents that differ only in extras as
                            // the same one and would reuse an earlier intent.
                            int playRequest = IdGenerator.next();

                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;

                            //sent to AudioService to play the track
                            Intent loadIntent
                                = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY",
                                    null, this, AudioService.class);

                            //specify which track to play
                            loadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", selectedItem);

                            loadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);

                            //indicate the specific playlist
                            if (thisPlaylist != null) {
                                loadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                            }

                            //specify a playlist manager that can load the right playlist
                            loadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio584442_PlaylistManager.getKeyPrefix());

                            if (title != null && !title.isEmpty()) {
                                loadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio584442_PlaylistManager
                                .createLoadIntent(this, "Audio584442_playlist.json");

                            loadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    playlistLoadIntent, 0));

                            PendingIntent playIntent
                                = PendingIntent.getService(this, playRequest,
                                loadIntent, 0);

                            if (playIntent != null) {
                                // The cache service receives the play PendingIntent to fire after
                                // the download; when it is not bound, the same request goes as a
                                // DOWNLOAD intent with auto play on.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent
                                        = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI",
                                        audioItem.uri);

                                    downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT",
                                        playIntent);

                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_QUEUE_FOR_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService
                                    .queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI",
                                    audioItem.uri);

                                downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound service; without it the pick does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent
                                = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart act on the service only when the selected row is the
                    // current track of the list the service holds.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedItem);

                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedItem);

                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_GROUP_ITEM_RESTART:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedItem);
                    boolean changed = false;

                    // The current track is rewound and its stored cache progress reset; any other
                    // track has only its cache progress reset, which needs the cache service.
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(
                                playlist.getUri(selectedItem), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(
                            playlist.getUri(selectedItem), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_CACHE_PLAY:
                playTrack(selectedItem);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
        }

        return true;
    }

    /**
     * Pins share as an action with its icon, or removes it. The refresh entry stays only when
     * needRefreshAction is set, and progress asked for earlier starts now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
                updateRefreshMenuItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Checks the shuffle and repeat radio entries that match the stored preferences before the
     * menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int targetId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    targetId = R.id.shuffle_mode_off;
                } else {
                    targetId = R.id.shuffle_mode_on;
                }

                MenuItem targetItem = subMenu.findItem(targetId);
                if (targetItem != null)
                    targetItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int targetId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        targetId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem targetItem = subMenu.findItem(targetId);
                if (targetItem != null)
                    targetItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The shuffle entries leave handled false, so the item is then also passed to the base
            // class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise they also fall through to
            // the base class.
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

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String text = new String("");

                // With a prepared service the text is its now-playing text plus the current item's
                // URL; otherwise it is built from the playlist's current item, and the app name is
                // the last fallback. Example: a now-playing text equal to no_track is skipped,
                // leaving just the URL when there is one.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    text = nowPlayingText(currentItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppIdentity.getAppName(this,
                        defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);

                handled = true;
                break;
        }

		if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
		}

		return true;
    }

    /**
     * Negative indexes, such as a row with no position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that index and the service
     * is present, hands over the playlist and sends PLAY with the index. Without an item nothing
     * is sent, though the cursor has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter
            = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index)
            : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent
                = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing titleView lets refreshControls rewrite the title for the new track.
            titleView = null;

            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private boolean isNewHtml(String url) {
        //true unless the URL is the one whose last response was unusable
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
     * expansion.
     */
    private void loadPlaylist(long overWriteAge) {
        Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.action.LOAD", null,
            this, Audio584442_PlaylistManager.class);

        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio584442_playlist.json");
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", overWriteAge);

        startService(intent);
    }

    /**
     * The playlist is handed over through setLastPlaylist before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent
            = new Intent("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.action.SAVE", null,
            this, Audio584442_PlaylistManager.class);

        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio584442_playlist.json");
        Audio584442_PlaylistManager
            .setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * When the service holds a different instance of a matching list, its position is carried over
     * to the loaded list, first by item and then by URI. A non-matching service list is left alone
     * and the loaded list is not installed; with no service list the loaded one is installed
     * directly.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.checkConsistency();

                //if the service isn't using this list
                if (svcPlaylist != loadedPlaylist) {
                    //leave the service alone if it had loaded a different list
                    if (!svcPlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int currentIndex = svcPlaylist.getCurrentIndex();

                    // The service's index is kept while the item there is still the one the
                    // service is playing; otherwise it is searched for again. Example: a playing
                    // item that moved from index 4 to 6 in the new list is found at 6.
                    if (currentIndex == -1 || !AudioItem
                        .areSame(svcPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            //try to find its update
                            currentIndex = loadedPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                //retry the match by URI
                                currentIndex = loadedPlaylist
                                    .indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex); //set the same position
                    }
                }

                // The loaded list takes the service's playback state so the rows show it
                // correctly.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise it checks
     * the file at the path the cache service reports.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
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

    /**
     * LOADED and EXPANDED adopt the manager's last playlist with the stored modes, sync it with
     * the service and refresh the list and icons. NOT_LOADED starts an expansion. An expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it checks whether the service held
                // nothing or the old UI list.
                boolean autoRefresh = (audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio584442_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (autoRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoRefresh = (audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio584442_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorrerel.rashed_almajid2.Audio584442.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus
                    = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    PlaylistStatus status
                        = PlaylistStatus
                        .valueOf(errorStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so later checks and saved state see
     * the latest text.
     */
    private void setTrackTitleText(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * buttons, seek bar, title and blink and then redraw the list; other actions update the
     * position, the title or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                //ignore updates once this list no longer has control
                return;
            }

            if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)) {
                String stateString
                    = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");

                intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState pbState
                    = AudioService.PlaybackState
                    .valueOf(stateString);

                switch (pbState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        //NOTE: refreshControls should set the time
                        refreshControls();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a stopped service with a status other than
                // no_track blanks the title, matching the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitleText(text);
            } else if ("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitleText(text);
            }
		}
	}

    /**
     * Does nothing when the time view has not been found yet, leaving the timer running.
     */
    void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Runs in the background against the activity's fields and reconciles each tracked cache
	 * entry: the downloaded flag against file existence and the cache setting, queued items
	 * against auto download, and the current item's play state. It returns whether anything
	 * changed, and onPostExecute redraws the list when it did and the task was not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio584442 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean contentChanged = false;
			
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean cacheStreamEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean playlistsMatch = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service holds a different list, each item is compared against
					// AudioItem.empty(), not against the service's current item.
					AudioItem currentItem = playlistsMatch
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem thisItem = activity.playlist.getItem(i);

						if (thisItem != null) {
							String trackId = thisItem.uri;
							boolean audioItemMatch = thisItem.matches(currentItem);

							if (activity.audioCacheService.isTracked(trackId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);

								// A downloaded entry whose file is gone, or any downloaded entry
								// while caching is off, loses its downloaded flag.
								if (cacheItem.downloaded) {
									//the downloaded file has to exist while caching is enabled
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(trackId, false);
										contentChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(trackId, true);
									} else {
										activity.audioCacheService.setStatus(trackId,
											CacheItem.CacheState.NONE);
									}
									contentChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries are queued again only when auto download is on
								// and the item is downloadable and not a live stream.
								if (cacheStreamEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (thisItem.isDownloadable() && !thisItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(thisItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistsMatch || !audioItemMatch)) {
									activity.audioCacheService.setStatus(trackId,
										CacheItem.CacheState.STOPPED);
									contentChanged = true;
								}
							}

							if (playlistsMatch && audioItemMatch) {
								//show what the service is doing with the current track
								CacheItem.CacheState newState;

								// The current track shows STREAMING or PLAYING while playing and
								// PAUSED while paused; in any other service state its entry is
								// left as it is.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(trackId, newState);
								contentChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-flag reconciliation runs.
					int numItems = activity.playlist.size();

					for (int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem thisItem = activity.playlist.getItem(i);

						if (thisItem != null) {
							String trackId = thisItem.uri;

							if (activity.audioCacheService.isTracked(trackId)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackId);

								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(trackId, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(trackId, true);
									} else {
										activity.audioCacheService.setStatus(trackId,
											CacheItem.CacheState.NONE);
									}
								}
								contentChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			
			return new Boolean(contentChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object contentChangedObj) {
			Boolean contentChanged = (Boolean)contentChangedObj;

			// The list is redrawn only when something changed, the task was not cancelled and the
			// list view exists.
			if (!isCancelled() && contentChanged.booleanValue()
					&& activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
    				adapter.notifyDataSetChanged();
			}
		}
	}

}
