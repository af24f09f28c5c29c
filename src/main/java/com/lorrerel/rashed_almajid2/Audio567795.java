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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The screen is its own click listener for the control buttons, and also the row-click and
 * row-context-menu callback that it passes to the PlaylistAdapter it creates in refreshList.
 */
public class Audio567795 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio567795_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    private static boolean enabled = true;
    /**
     * One checker shared by every instance, asked by isParentReachable whether a parent screen can
     * be reached for the "material" theme.
     */
    private static AndromoActivity.ParentReachabilityChecker themeHelper = new AndromoActivity.ParentReachabilityChecker();
    @Override
    protected boolean isParentReachable() { return themeHelper.isReachable(this, "material"); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens come from a string-array resource, so changing them does not touch
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName() {
        // The lowercase call yields the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file read through getPreferences2 for the shuffle and repeat modes. The
     * list scroll index, player state and current track go to the activity's default
     * getPreferences file instead, so the two sets of keys live in different files.
     */
    private static final String PREFERENCES_FILE = "com.lorrerel.rashed_almajid2.AudioActivity";
    private static final String STATE_PREF = "playerState";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    /**
     * The stored key strings are what saved modes are found under, so renaming a key forgets the
     * user's earlier choice. The shuffle key is stored as "PLAYLIST_MODE".
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the codes 1 to 3 that requestStoragePermissionAndSet passes to requestPermissions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so the reference outlives an unbind
     * in onStop, and refreshPlayerState can use it before the next connection arrives.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrack does not bind again
     * while the connection is still pending. onStop clears it together with audioServiceBound.
     */
    private boolean bindRequested;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * This screen's list. onServiceConnected may swap it for the service's own instance when the
     * two match, after which position and state changes made by the service show here directly.
     */
    private Playlist playlist;
    /**
     * At most one sync task is kept. syncCache cancels the previous one before starting another,
     * and onStop cancels it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the thread that builds the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the activity is being recreated for a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationChanging;

    /**
     * True while the track info dialog should be up. It is saved in the bundle, and in onCreate it
     * makes the saved list load with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that the refresh spinner should start once the options menu exists.
     * updateRefreshMenu sets it when refreshMenuItem is still null, and onCreateOptionsMenu acts
     * on it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track arrays describe a list that the playlist manager must load or expand. It
     * is saved in the bundle so a recreated screen does not recompute it while the manager is
     * busy.
     */
    private boolean playlistExpandable;
    /**
     * Null until the menu is created, and also null when the refresh item was removed, in which
     * case the spinner calls have no effect.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Flipped on each tick of blinker, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi cacheRequest;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationIndex = -1;

    /**
     * Sound type 1 (ringtone), 2 (notification) or 3 (alarm) awaiting a permission or settings
     * result. Together with pendingPermissionCode, -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row index of the track that the pending sound type applies to.
     */
    private int pendingPermissionCode = -1;

    /**
     * Autoplay state that onServiceConnected and refreshList consume. Whichever runs first with
     * both a list and a service plays the track and resets these fields.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none was given.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 means not yet resolved. `onCreate` fills it from `AppIdentity`.
     */
    int themeColor = -1;

    // track info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the showDialog mechanism. onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it, or starts the fetch, every time it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog. onPrepareDialog fills its
     * fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, saved across recreation and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is parcelled into the bundle, and when it is restored,
     * onCreate treats the screen as showing track info.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    AudioInfoTask trackInfoTask;
    /**
     * Values that onPrepareDialog renders. A null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Restored from the bundle and compared by isNewBadHtml. When a live stream's uri equals it,
     * the network fetch is skipped. It is volatile so that a write from one thread is seen by
     * reads on others.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast instance is reused by showToast, so quick mode changes replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null; // show this when the shuffle or repeat mode changes
    /**
     * Replaced by applyToolbarColor when the toolbar theme resolves or a colour is passed in.
     * Otherwise this initial value stays.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These allow flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned as an action or removed.
     */
    private boolean showShareAction = true;

    /**
     * Asks the playlist manager to load the saved list file. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the NOT_LOADED case falls back to
     * expandPlaylist. onCreate passes 0 when track info was showing and DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms) otherwise, and onRestart passes the day value.
     */
    private void loadPlaylist(long timeFileValidMilliseconds) {

        // The component is named explicitly, so the action string only tells the manager which
        // operation to run.
        Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.action.LOAD", null, this, Audio567795_PlaylistManager.class);

        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567795_playlist.json");
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", timeFileValidMilliseconds);

        startService(intent);
    }

    /**
     * Registered in onStart and unregistered in onStop, so results that arrive while the screen is
     * stopped are missed. onRestart catches up by asking the manager for its status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The LOADED case takes the saved list the manager now holds in its static slot,
            // pushes it to the playback service, redraws, and saves again.
            if ("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Both flags are worked out before `playlist` is replaced, because `matches`
                // has to compare the service's list with the old playlist. Autoplay is true when
                // the service has no list yet or already holds this screen's list.
                final boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences and overwrite whatever the loaded list carried,
                // so a toggle made while loading is kept.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio567795_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service, carrying over the service's current track
                    // when the lists match.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list again so the file holds the modes just applied.
                    savePlaylist();
                    if (autoplay) { // pick up where broadcast downloader left off
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Syncs the seek bar and buttons, then restarts the paused blink if the
                    // service has this list paused.
                    refreshPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The EXPANDED case mirrors LOADED but does not save, because expandPlaylist
                // already asked the manager to save after expanding.
                final boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio567795_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoplay) { // pick up where broadcast downloader left off
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshSpinner();
            } else if ("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. A missing extra is skipped, but an
                // unknown name makes valueOf throw IllegalArgumentException.
                String name = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // handle specific error
                    final PlaylistStatus reason = PlaylistStatus.valueOf(name);
                    switch (reason) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only a failed expansion changes the UI here: the spinner started by
                            // expandPlaylist stops.
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the service play p while keeping its place. With a null service or null p nothing
     * happens. If the service holds no list, p is set as is. If the service holds p itself, only
     * the player state is copied. A different list that does not match makes the method return
     * without touching the service. For a matching copy, the current index is carried over. For
     * example, if the service list is on index 3 and that item is the one playing, p also moves to
     * 3.
     */
    private void updateServicePlaylist(final Playlist p) {
        if (audioService != null && p != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds `p` itself, there is no track position to carry
                // over; only the player state below is copied. A list that is not the same list
                // belongs to someone else, and the service keeps it.
                if (servicePlaylist != p) {
                    if (!servicePlaylist.matches(p)) {
                        return;
                    }
                    // The service list's index is trusted only when it points at the item the
                    // service reports as current.
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        final AudioItem now = audioService.getCurrentItem();
                        if (now != null) {
                            // Otherwise the playing item is looked up in p, first by item equality
                            // and then by uri. If the service list sits at -1 but plays uri U
                            // found at row 5 of p, row 5 is used.
                            current = p.indexOf(now);
                            if (current == -1) {
                                current = p.indexOfUri(now.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves p's own current index
                    // untouched.
                    if (p.isValidIndex(current)) {
                        p.setCurrentIndex(current);
                    }
                }
                // p takes the service's playback state, so savePlaybackState later writes the real
                // state.
                p.playerState = audioService.getState();
            }
            // Resetting retryCount gives the new list a fresh retry budget.
            audioService.setPlaylist(p);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reconciles the cache service's per-track records with the files on disk and with live
     * playback, in the background. It returns whether any record changed, and onPostExecute then
     * redraws the list. The activity fields it reads can change on the UI thread while it runs.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Assigned by syncCache before execute and never cleared.
         */
        Audio567795 activity;

        @Override
        protected final Boolean doInBackground(final Object[] params) {

            // Stays false unless a record is updated, so an unchanged cache causes no redraw.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The file check below runs only when caching is enabled. With it off, every
                // record marked downloaded is treated as missing and reset.
                final boolean autoDelete = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Playback statuses are applied only when the service is playing a list that
                    // matches this one. Otherwise now is AudioItem.empty() and the current-track
                    // branch below is skipped because playingCurrent is false.
                    final boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem now = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = activity.playlist.size();
                    // Checking isCancelled on each track lets syncCache and onStop stop a long
                    // pass early.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean current = item.matches(now);
                            // Tracks the cache service has never tracked are left alone, apart
                            // from the current-track status below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded keeps the flag only when caching is
                                // enabled, the record names a file, and that file exists.
                                // Otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean handled = false;
                                    if (autoDelete) {
                                        final String path = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                                activity.audioCacheService.getFilePath(cacheItem.fileName) : null;
                                        if (path != null) {
                                            final File f = new File(path);
                                            if (f.exists()) {
                                                handled = true;
                                            }
                                        }
                                    }
                                    if (!handled) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record whose state says DOWNLOADED but whose flag is false
                                    // is settled one way or the other, and either way counts as a
                                    // change. If the file exists, the flag is set; if not, the
                                    // state drops to NONE.
                                    boolean handled = false;
                                    if (autoDelete) {
                                        final String path = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                                activity.audioCacheService.getFilePath(cacheItem.fileName) : null;
                                        if (path != null) {
                                            final File f = new File(path);
                                            if (f.exists()) {
                                                handled = true;
                                            }
                                        }
                                    }
                                    if (!handled) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    changed = true;
                                }
                                // The state read into cacheItem decides two follow-ups: a queued
                                // track is downloaded when auto-download is on, and a stale
                                // playing or streaming mark is cleared.
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Only downloadable tracks that are not live streams are
                                    // queued, because a stream has no finished file to fetch.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A track still marked as playing or streaming that the
                                    // service is not playing on this list is set to STOPPED.
                                    if (!playingCurrent || !current) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service is playing on this list gets STREAMING,
                            // PLAYING or PAUSED from the service's live state. A stopped service
                            // leaves the status as it is.
                            if (playingCurrent && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs, and no
                    // playback status is written.
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean handled = false;
                                    if (autoDelete) {
                                        final String path = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                                activity.audioCacheService.getFilePath(cacheItem.fileName) : null;
                                        if (path != null) {
                                            final File f = new File(path);
                                            if (f.exists()) {
                                                handled = true;
                                            }
                                        }
                                    }
                                    if (!handled) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean handled = false;
                                    if (autoDelete) {
                                        final String path = activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                                activity.audioCacheService.getFilePath(cacheItem.fileName) : null;
                                        if (path != null) {
                                            final File f = new File(path);
                                            if (f.exists()) {
                                                handled = true;
                                            }
                                        }
                                    }
                                    if (!handled) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result reaches onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task does not touch the list, so a task replaced by syncCache cannot
            // redraw over the newer one.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered for the service broadcasts in onStart. It ignores every broadcast while the
     * service plays a list that does not match this one, so another screen's playback never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return; // the service is not playing this activity's playlist
            }

            if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must carry a PlaybackState name. A null or unknown value makes valueOf
                // throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE"));
                final int pt = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button and resets the
                    // position to 0:00 before the new track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads no_track, so a finished
                        // track's name does not linger.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerState reads the new duration and position and starts the
                        // once-a-second progress polling.
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time label, which stopBlinking ends on the next
                    // Preparing, Stopped or Playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions use the same units as the seek bar's maximum, which
                    // refreshPlayerState sets from the service duration, so the value goes
                    // straight into setProgress and the time label.
                    final int position = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // When the service is stopped and the title shows something other than
                    // no_track, the new text is replaced by an empty title, matching the Stopped
                    // case above.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title area. A broadcast without a message
                // changes nothing.
                final String msg = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone results are received but leave the screen unchanged.
            if ("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() { // called when Home button is pressed
    }

    /**
     * Runs before the activity is torn down for a configuration change, and the flag is cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // called when device is rotated
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Track info state is saved here so that onCreate can reopen the dialog or restart the
        // fetch after recreation.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            // The item is parcelled only while a fetch is under way, and onCreate treats its
            // presence as a showing dialog.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // The key "LastBad7Html" must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only when it is showing. Otherwise the
        // last stored trackInfoScrollY is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Null values are saved as null and restored as null, which the dialog then hides.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Steps run in order: the music controls are inflated before their buttons are looked up,
        // the recycler and layout manager exist before any refreshList call, saved state is
        // restored, and only then is the list loaded or built.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567795_activity_title);
        // The stub is replaced by the music_controls layout, which holds the play, pause, prev,
        // next and indicator views found below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so updatePlayPauseButtons can toggle their visibility
        // without another lookup.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // refreshList and the service callbacks use recyclerView without a null check, so it must
        // be set here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolves the theme id once, unless a value is already present.
        if (themeColor == -1) {
            themeColor = AppIdentity.getDefaultId(this);
        }

        // Becomes true if the dialog was showing or a fetch was under way, and then the saved list
        // is loaded with a zero maximum age.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored fetch item means the progress dialog is being recreated, and its
            // onPrepareDialog will start the fetch again.
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored before any service connects, so an error or track name
            // survives rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner and refresh-item flags are restored so the rebuilt menu matches what the
            // manager is doing.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // The launching intent can ask for a track to start playing. The value is consumed once a
        // list and a service are both present.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, for example across a rotation, no new
        // request is made. The result arrives through the receiver that onStart registers.
        if (!Audio567795_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567795_track_types, R.array.Audio567795_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start accepts a saved file up to one day (86,400,000 ms) old,
                // while a start with the info dialog open passes 0.
                loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // A list that is not expandable is built right away from the parallel files,
                // titles, descriptions and types arrays and shown without the manager.
                final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so both ways of building the list
                // produce the same id.
                pe.id = "Audio567795/playlist_1007913_841869_567795";
                final Playlist.PlaylistExpander tracks = pe.fromResources(this, R.array.Audio567795_track_files, R.array.Audio567795_track_titles, R.array.Audio567795_track_descriptions, R.array.Audio567795_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start during a manager operation the flags are computed from the arrays.
            // After recreation the bundle values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio567795_track_types, R.array.Audio567795_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is restarted if the manager is still expanding. It runs now if the menu
            // exists, or later through startProgressWhenReady.
            if (Audio567795_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // allow changing volume from sliders for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation index is recorded here.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 makes applyToolbarColor derive the control colours from the toolbar theme, until
        // onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read fresh on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // start service
        if (!audioServiceBound && !bindRequested) {
            // The flag is set before bindService, so a playTrack call made before the connection
            // arrives does not bind a second time.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the playback service if it is not running. The service
            // reference arrives in audioServiceConnection.
            Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound turns true only in onServiceConnected, so a start that runs before the
        // first connection binds again.
        if (!cacheServiceBound) {
            bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // start listening for status from service
        if (audioServiceReceiver == null) {

            // The filter lists every service broadcast that AudioServiceReceiver handles. A null
            // receiver field means none is registered, which is the case on the first start and
            // after each onStop.
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
            // The filter requires CATEGORY_DEFAULT, so the broadcasts must carry that category to
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Ringtone results are registered the same way, with the receiver recreated on each start.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // All five manager broadcasts go to one receiver, which branches on the action.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // sync UI to to service if it's playing
        refreshPlayerState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists depend on the manager, so only they need to catch up after a stop.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's status shows what finished while the receiver was unregistered. If it
            // is EXPANDED, expansion runs again so that a fresh EXPANDED broadcast arrives. If it
            // is SAVED, the saved file is reloaded.
            final PlaylistStatus status = Audio567795_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row, player state and current track are saved on every pause, so a process
        // death after this point still restores the list position.
        savePlaybackState();
        // A pause that follows a configuration change ends that change, so the flag is cleared.
        configurationChanging = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True only when the service is known and holds a list that `matches` finds the same as this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        // matches on a null service list is left to Playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }


    private void refreshPlayerState() {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            // The controls are enabled only when the service plays this screen's list. Otherwise
            // everything resets to the no-track state below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Before the player is prepared, duration and position are not read, and the bar
                // stays at 0.
                final boolean playlistLoaded = audioService.isPrepared();
                if (playlistLoaded) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service text replaces the title only when no view is cached yet or the
                    // title is empty or no_track, so a shown error message is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when the position is unknown, and that shows as 0:00.
                    if (position != -1) {
                        String s1 = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setCurrentTime(s1);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the label, and -1 shows as 0:00.
                    duration = audioService.getDuration();
                    String s2;
                    if (duration != -1) {
                        s2 = TimeFormatter.format(duration);
                    } else {
                        s2 = "0:00";
                    }
                    setTotalTime(s2);
                    // Polling starts only while playing, and progressUpdater keeps posting itself
                    // at 1000 ms intervals until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. The new instance replaces the
                // old one, so only one is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service. Programmatic setProgress calls report
                        // fromUser false, so they do not feed back.
                        if (fromUser) {
                            if (audioService != null) {
                                // The service seeks only while it still plays this list, but the
                                // time label follows the drag either way.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service's playing flag picks the play or pause button.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // reset info
                seekBar.setEnabled(false);
                // The bar is reset and disabled so a drag cannot seek a list this screen does not
                // own.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // The no_track title also makes later refreshes accept the service's now-playing
                // text.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // need to update adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The list reaches the manager through its static current-playlist slot, not through the
        // intent.
        Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.action.SAVE", null, this, Audio567795_PlaylistManager.class);

        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567795_playlist.json");
        // The slot is set before startService, so the manager finds this list when it handles
        // SAVE.
        Audio567795_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // The first fully visible row is saved so that refreshList can scroll back to it. An
            // empty or not-yet-laid-out list gives NO_POSITION, which is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            // These keys go to the activity's default preferences, not to the named file that
            // holds the modes.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);
                    if (playlist != null) {
                        // The player state and current index are stored only when a list exists.
                        // The stored state is whatever updateServicePlaylist last copied into it.
                        editor.putString(STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // which would write the file anyway.
        if (playlistExpandable && !Audio567795_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled because it reads activity fields and would redraw a stopped
        // screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is guarded by the bound flags so an unbind never runs without a completed
        // connection.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            // Both flags are cleared so the next onStart binds again.
            bindRequested = audioServiceBound = false;
        }
        // Each receiver is unregistered and its field nulled, which lets onStart register a fresh
        // one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped and looked up again lazily. refreshPlayerState and the
        // Stopped case rely on this.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears startProgressWhenReady, so a restart does not spin
        // unless onCreate or onRestart asks again.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch stops its callback from posting dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // The service reference is kept through onStop and dropped only here.
        audioService = null;

        super.onDestroy();
    }

    private boolean canWriteSettings() {
        // From API 23 on, setting a system sound needs the separate write-settings grant. Earlier
        // versions need no such grant, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean canUseCellular() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as able. Otherwise the phone type must be anything
        // but PHONE_TYPE_NONE, which marks a device without a phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart through the which value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    private void requestStoragePermissionAndSet(final int type, final int itemId) {
        // Type and row are recorded first, so the permission result or the rationale dialog can
        // finish the action later.
        pendingPermissionRequest = type;
        pendingPermissionCode = itemId;

        // Without storage permission the method returns early, and the sound is set later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the permission is requested only
            // after the user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which is how
                                // onRequestPermissionsResult maps the answer back to a sound type.
                                ActivityCompat.requestPermissions(Audio567795.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears both pending values, so a later
                                // result cannot act on them.
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
            } else {
                // Without a rationale the request goes out directly, again with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // With permission granted the sound is set at once: type 1 maps to TYPE_RINGTONE, 2 to
        // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other type sets nothing.
        switch (type) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending values are cleared after a direct set, so nothing repeats.
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    private void requestWriteSettingsPermission(final int type, final int itemId) {
        // The type and row wait in the pending fields while the user visits system settings.
        // onActivityResult then continues with the storage step.
        pendingPermissionRequest = type;
        pendingPermissionCode = itemId;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The positive button opens the system screen where this package can be
                        // granted write-settings access.
                        final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri scopes that screen to this app's own package name.
                        i.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
                        // The screen's result comes back to onActivityResult under
                        // REQUEST_WRITE_SETTINGS.
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        };
        // The explanation is shown on each call, and only the positive button leaves the values
        // pending.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The grant is checked again rather than trusting resultCode, because the settings
                // screen returns no grant result.
                if (canWriteSettings()) {
                    // With the grant in place, the storage step continues using the stored type
                    // and row.
                    if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                        requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionCode);
                    }
                } else {
                    // Without the grant the pending action is dropped.
                    pendingPermissionRequest = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A result array that is empty or denied sets nothing. The row comes from
                // pendingPermissionCode because the request code carries only the type.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes other than 1 to 3 belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, whether granted, denied or passed on.
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. A
            // null result is left to the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // The controls are synced right away from the service's current state.
            refreshPlayerState();

            // A paused service playing this list restarts the blink that onStop left behind.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // The two lists are reconciled. If they match, the screen adopts the service's
            // instance so both share position and state. If the service holds no list or an empty
            // one, it receives this screen's list. If it holds a different, non-empty list,
            // neither side changes.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // patch up service list
                    if (playlist.matches(serviceList)) {
                        // if playlist equals service's, then replace with service's list
                        playlist = serviceList;
                        // When the service's list is adopted, the adapter is repointed at it so
                        // rows reflect the shared instance.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // no service list; copy over current playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit autoplay track wins over the generic pending flag, which plays the
                // first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are redrawn from the stored modes now that a service exists to fall
            // back on.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The same cast as the playback connection, read from the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, and then mergeAndDelete is called with this
            // screen's own cache file name. Both run before the first sync reads any record.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio567795_cache.dat");
            // The first sync runs as soon as the cache service is available.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The bound flag is cleared so the next onStart binds again.
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Each dialog is built only once until removeDialog. The info dialog's view is kept in
        // trackInfoView so onPrepareDialog can fill it on every show.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A fresh view is inflated with no parent. The dialog owns it, and the field only
                // points at it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or by cancel clears the flag, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The progress dialog is indeterminate and stays up until showTrackInfo removes it
                // or the user cancels.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and clears the item, so onSaveInstanceState
                        // does not restart the fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // removeDialog forces the next showDialog to build a new dialog, so
                            // its onPrepareDialog starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Runs on every show. For the info dialog it fills the fields; for the progress dialog it
        // starts the fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The fields are filled only while the flag is set and the view exists. Otherwise
                // the dialog shows its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    {
                        TextView textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                        if (textView != null) {
                            // An empty title falls back to the track_has_no_title string instead
                            // of leaving the line blank.
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                    }
                    // Each section has a heading, a divider line and a text view, all shown
                    // together for a non-empty value and all hidden otherwise. The same pattern
                    // repeats for album, year, shoutcast and description.
                    View v1 = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    v1 = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v1 != null) {
                            v1.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text has been laid out, and only when there is a description to
                            // scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v1 != null) {
                            v1.setVisibility(View.GONE);
                        }
                        if (v2 != null) {
                            v2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                // The item is copied into a local so the fetch keeps working with it if the field
                // is cleared by a cancel.
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    // Live streams are fetched over the network. Other tracks have their metadata
                    // read from an asset or from a file.
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the network and shows the dialog with
                        // AudioResult.empty(), so only the item's own title and description
                        // appear.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            // The callback gets the screen and the item. trackInfoTask holds the
                            // fetch so a cancel can stop it.
                            Downloads fetcher = new Downloads(new DownloadResultCallback(this, item));
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo removes the progress dialog itself.
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        gettingTrackInfo = item;
                        // The same load listener serves both the asset and the file metadata
                        // tasks.
                        final LoadListener cb = new Audio567795TrackInfoLoadListener(this, item);

                        if (item.isAsset()) {
                            final AssetMetadataTask fetcher = new AssetMetadataTask(cb);
                            trackInfoTask = fetcher;
                            try {
                                String path = item.uri;
                                {
                                    // Asset paths are relative to the playlist's folder when one
                                    // is set. For example, folder "audio" and uri "a.mp3" give
                                    // "audio/a.mp3".
                                    final String audioFolder = playlist != null ? playlist.folder : null;
                                    if (audioFolder != null && !"".equals(audioFolder)) {
                                        path = audioFolder + "/" + path;
                                    }
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                fetcher.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the fetch state is cleared and a runnable for the
                                // item is posted to the handler. The method then returns without
                                // starting a task.
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Audio567795ShowTrackInfoRunnable(this, item));
                                }
                                return;
                            }
                        } else {
                            // Items that are not assets have their uri passed to the file metadata
                            // task.
                            final FileMetadataTask fetcher = new FileMetadataTask(cb);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, which can happen when the dialog is recreated after its fetch
                    // ended, TrackInfoErrorRunnable is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Builds share text of the form "title (artist, album)", leaving out empty parts,
     * with the uri appended for URL items. For example, title "Song" and artist "P" give "Song
     * (P)". An item without a title falls back to its uri. The result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                desc = item.title;
                final boolean hasAuthor = item.artist != null && item.artist.length() > 0;
                // Author and performer are both the item's artist, shown once.
                final boolean hasPerformer = false;
                final boolean hasAlbum = item.album != null && item.album.length() > 0;
                // The parenthesised part joins the non-empty pieces with ", ". For example, title
                // "Song" with artist "P" and album "A" gives "Song (P, A)".
                if (hasAuthor || hasPerformer || hasAlbum) {
                    desc += " (";
                    if (hasAuthor) {
                        desc += item.artist;
                        if (hasPerformer) {
                            desc += ", " + item.artist;
                        }
                        if (hasAlbum) {
                            desc += ", " + item.album;
                        }
                    } else if (hasPerformer) {
                        desc += item.artist;
                        if (hasAlbum) {
                            desc += ", " + item.album;
                        }
                    } else if (hasAlbum) {
                        desc += item.album;
                    }
                    desc += ")";
                }
                // For items with a url, the uri follows after a single space, and the space is
                // added only when text precedes it.
                if (item.hasUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // With no title the uri alone is used. With neither title nor uri, desc stays
                // empty.
                desc = item.uri;
            }
        }
        // The wrap happens even for an empty desc, passing an empty argument into listening_to.
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * The menu group id carries the action and the item id carries the row position.
     * `onContextItemSelected` relies on both. Group 6 is track info, groups 1 to 3 are the sound
     * types, group 4 is share and group 11 is download and play.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the list get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // A missing item still gets the sound and share entries but no track info entry,
                // and its header falls back to a generic title.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs canUseCellular, because setRingtone refuses the
            // ringtone type without it.
            if (allowRingtone && canUseCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu. -1 marks items that
        // belong to the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        // Group ids pick the action. Besides those listed for onCreateItemContextMenu, groups 11
        // to 19 are handled here for download, play, pause, stop, restart and cache delete.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        final boolean isWebAsset = audioItem.type.isLiveStream();
                        // Setting the item and then showing the progress dialog is all that is
                        // needed, because onPrepareDialog starts the fetch.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Each sound type first ensures write-settings access and then storage permission.
            // Both steps finish asynchronously through the pending fields.
            case 1:
                if (!allowRingtone) {
                    break;
                }
                // canWriteSettings is true below API 23, so older devices go straight to the
                // storage step.
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, index);
                } else {
                    requestStoragePermissionAndSet(1, index);
                }
                break;
            case 2:
                if (!allowNotificationSound) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, index);
                } else {
                    requestStoragePermissionAndSet(2, index);
                }
                break;
            case 3:
                if (!allowAlarmSound) {
                    break;
                }
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, index);
                } else {
                    requestStoragePermissionAndSet(3, index);
                }
                break;
            case 4:
                if (!allowShare) {
                    break;
                }
                // intent stays null on any failure, so nothing is started after a toast.
                intent = null;
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // describeItem already wraps the text in listening_to.
                        String title = describeItem(audioItem);
                        // An empty description falls back to "listening to" the app name.
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Download-and-play builds a pending PLAY intent for the playback service and hands it
            // to the cache service with the download request, so playback can start from the
            // cached copy.
            case 11:
                // download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // IdGenerator gives each PendingIntent a distinct request code.
                            // PendingIntents with equal intents and the same code would otherwise
                            // be reused, with their extras replaced or ignored.
                            final int id = IdGenerator.next();
                            intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
                            intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                            final Playlist p = playlist;
                            if (p != null) {
                                intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", p.id);
                            }
                            // The playlist id and the manager's action prefix let the playback
                            // service relate the request to this screen's list.
                            intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX", Audio567795_PlaylistManager.getActionPrefix());
                            final String title = audioItem.title;
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
                            }
                            // A pending LOAD intent for the saved playlist file travels with the
                            // play request.
                            Intent loaderIntent = Audio567795_PlaylistManager.createLoadIntent(this, "Audio567795_playlist.json");
                            final PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0);
                            intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            // Flags 0 create the pending intent with default behaviour. A null
                            // result is treated as failure below.
                            final PendingIntent i = PendingIntent.getService(this, id, intent, 0);
                            if (i != null) {
                                // When the cache service is bound it is called directly. Otherwise
                                // a DOWNLOAD start intent carries the uri, the autoplay flag and
                                // the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, i);
                                } else {
                                    intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", i);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Download-only queues the track, for non-live downloadable items only, directly or
            // through a start intent when unbound.
            case 12:
                // download only
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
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
                }
                break;
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service. Without it this case does nothing.
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both play groups start the chosen row through playTrack.
            case 14:
            case 15:
                // play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 17:
                // Stop and pause apply only to the row the service is currently on in this list.
                // Any other row is ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // The action and class come from the service itself, so the intent reaches the
                    // running instance.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean found = false;
                    // For the current track of this list, the restart seeks the player to 0 and
                    // resets the stored progress. Any other row only has its stored progress
                    // reset, and only when the cache service is bound.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }
                        found = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        found = true;
                    }
                    // Rows are redrawn only when something was reset.
                    if (found) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting goes through the bound cache service when present, or otherwise
                        // through a DELETE start intent with the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups fall back to the base class, whose return value is passed on.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    // Play first puts this screen's list into the service, even if the service was
                    // playing another list, and then asks it to play the list's current index.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // A null list sends index 0.
                    intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", (playlist == null ? 0 : playlist.getCurrentIndex()));
                    intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = getAnalyticsEventName();
                    final String pageName = getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (v.getId() == R.id.prev) {
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local list's current track moves and the rows redraw, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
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
            } else if (v.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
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
            } else if (v.getId() == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                final Playlist.RepeatMode mode = getRepeatMode();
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
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        final String eventName = getAnalyticsEventName();
        final String interval = getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The list's index moves first, so a later Play button or save uses this track even if no
        // service is available.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // get current item from adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, which is built on the same list, so it checks that
        // the index holds a track.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            // Without a service reference nothing plays here. Autoplay requests made then wait for
            // onServiceConnected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // The play action and class come from the running service, and the index picks the
                // track.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes setTrackTitle look the title view up again.
                trackTitleView = null;
                // When bound, the UI syncs at once. Otherwise the same intent binds the service,
                // and onServiceConnected does the sync.
                if (audioServiceBound) {
                    refreshPlayerState();
                } else {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {

        // The local list is reshuffled each time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service list takes the same mode but is reshuffled only when its order differs from
        // the local list's. When it is the same instance, it was already shuffled above.
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The mode is stored in the named preferences file, which getShuffleMode reads on every
        // call.
        updateShuffleIndicator(mode);
        // A null or empty message skips the toast, as happens when the mode is chosen from the
        // options menu.
        SharedPreferences p = getPreferences2();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {

        // The repeat mode is pushed to the service and the local list and then persisted,
        // mirroring setShuffleMode but with no reordering.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences p = getPreferences2();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio items are checked from the stored modes each time the menu is shown.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            Menu menu2 = mi.getSubMenu();
            if (menu2 != null) {
                mi = menu2.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem mi2 = menu.findItem(R.id.repeat_mode);
        if (mi2 != null) {
            Menu menu2 = mi2.getSubMenu();
            if (menu2 != null) {
                // Repeat modes other than the three shown fall back to the off item.
                int id = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                mi2 = menu2.findItem(id);
                if (mi2 != null) {
                    mi2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an always-visible action with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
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

        // The refresh item exists only for expandable lists. If a spinner start was requested
        // before the menu existed, it runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base three-argument overload receives the inflater, the menu and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the base class.
        boolean handled = false;

        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle items set the mode without a toast and, unlike the repeat items, do not
            // mark the event handled, so the base class also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items act only when a list exists.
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
            // The current-track item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position before expansion replaces the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                final String eventName = getAnalyticsEventName();
                final String pageName = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String desc = "";
                String title;
                // With a prepared service, the share text is the now-playing text wrapped in
                // listening_to, followed by the uri for items with a url. Otherwise it is the
                // description of this list's current item.
                if (audioService != null && audioService.isPrepared()) {
                    // audio service is loaded, share currently selected track
                    title = audioService.getNowPlayingText();
                    // A no_track text does not count as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        desc = title;
                    }
                    // The uri comes from the service's current item, which may differ from this
                    // screen's list.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (desc.length() > 0) {
                                desc += " ";
                            }
                            desc += audioItem.uri;
                        }
                    }
                } else {
                    // audio service is not loaded, share playlist
                    if (playlist != null) {
                        // A list with no current track adds nothing, which leads to the app-name
                        // fallback.
                        final int currentTrack = playlist.getCurrentIndex();
                        if (currentTrack != -1) {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            desc = describeItem(currentItem);
                        }
                    }
                }
                // An empty result falls back to "listening to" the app name, so the share text
                // always has content.
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor));
                }
                title = desc;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both mode getters and setters use this named file. The activity's default preferences hold
     * the scroll and track state.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. When the file has no value, SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getPreferences2();
        if (p != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a constant name.
            // Since it never returns null, the fallbacks below run only when no preferences object
            // is returned.
            mode = Playlist.ShuffleMode.valueOf(p.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * The same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getPreferences2();
        if (p != null) {
            mode = Playlist.RepeatMode.valueOf(p.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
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

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SEQUENTIAL and unknown modes show the plain shuffle icon in the secondary colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only tints it with the primary
                    // colour.
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary colour. ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // setColorFilter replaces any earlier filter, so the primary tint on the next
                    // line is what shows.
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Runs whenever the cache service or a new track list arrives; the task itself skips the work
     * while either is missing.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A fresh task is created each time because an AsyncTask instance can be executed only
        // once.
        cacheSyncTask = new PlaylistCacheSyncTask();
        cacheSyncTask.activity = this;
        // The task runs on the AsyncTask default executor and reports back through onPostExecute.
        cacheSyncTask.execute();
    }

    /**
     * Shows the current list, creating the adapter the first time and pointing it at the new list
     * afterwards. It then starts a cache sync, scrolls to the saved row, and consumes any pending
     * autoplay.
     */
    void refreshList() {

        // The early return covers calls made before onCreate has set up the recycler.
        if (recyclerView == null) {
            return; // not initialized yet or being shut down
        }

        // The adapter takes this activity as its context, its row-click listener and its
        // context-menu creator.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567795));

        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list means new uris to reconcile with the cache.
        syncCache();
        // The scroll row comes from savePlaybackState in the default preferences. It is 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // start any requested autoplay
        if (playlist != null && audioService != null) {
            // The explicit autoplay track is tried once. Whether or not it plays, it is cleared
            // afterwards.
            if (autoPlayTrack >= 0) {
                final boolean sameAsService = playlist.matches(audioService.getPlaylist());
                final boolean stopped = audioService.isStopped();
                final boolean paused = audioService.isPaused();
                // Autoplay plays only when the service is stopped, or when it is paused on a
                // different list. A service paused on this same list keeps its place.
                if (stopped || paused && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request there is nothing more to do.
                if (!pendingAutoPlay) {
                    return;
                }
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameAsService = playlist.matches(servicePlaylist);
                final boolean stopped = audioService.isStopped();
                final boolean paused = audioService.isPaused();
                // The generic request starts the first track under the same rule.
                if (stopped || paused && !sameAsService) {
                    playTrack(0);
                }
            }
            // The request is cleared after a check, whether or not a track played.
            pendingAutoPlay = false;
        }
    }

    /**
     * Starts a rebuild of the list from the resource arrays in the playlist manager. The EXPANDED
     * branch of PlaylistManagerReceiver picks up the result.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567795.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567795_PlaylistManager.class);
        // The list built from the expander, which has no resource arrays set, goes into the
        // manager's static slot before the request is sent.
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        // The id matches the one used in onCreate.
        pe.id = "Audio567795/playlist_1007913_841869_567795";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = getClass().getName();
        Audio567795_PlaylistManager.setCurrentPlaylist(pe.build()); // cache on static var
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567795_track_files);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567795_track_titles);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567795_track_descriptions);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567795_track_types);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567795_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch does not
        // save.
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The application context starts the service so the request does not hold the activity.
        startService(intent);

        // The spinner starts now, or once the menu exists.
        updateRefreshMenu();
    }

    void updateRefreshMenu() {
        // Expanding the refresh item's action view shows the spinner. Without the item, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The spinner stops and any request to start it later is cancelled.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setTrackTitle(final String title) {

        // The text is stored even when the view is missing. onSaveInstanceState saves it, and
        // other methods compare it with no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The current-time view is looked up once and cached. blinker and stopBlinking use the same
     * field.
     */
    private void setCurrentTime(final String curTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the control colours. -1 derives the primary colour from the toolbar theme's text
     * colour, and any other value is used as is. The secondary colour is then derived from the
     * primary through the toolbar theme.
     */
    private void applyToolbarColor(final int c) {

        if (c == -1) {
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme that does not resolve leaves the primary colour at its previous value.
            if (resourceId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            primaryColor = c;
        }
        // The secondary colour starts equal to the primary, so a missing theme makes both the
        // same.
        secondaryColor = primaryColor;

        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resourceId), primaryColor);
        }

        // Play, pause, prev, next and the three text views take the primary colour. The shuffle
        // and repeat indicators take the secondary colour until updateShuffleIndicator or
        // updateRepeatIndicator retints them.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int newColor, final int secondaryColor) {
        // -1 means the swatch gave no colour, and the control bar background is left alone.
        if (newColor != -1) {
            toolbarColor = newColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The parameter shadows the field of the same name, so the swatch's secondary colour is
        // what applyToolbarColor receives, with -1 falling back to the theme.
        applyToolbarColor(secondaryColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks SetRingtoneService to use a track as the given sound type. Each condition that is not
     * met shows its own toast: external storage not mounted, no list, invalid row, live stream, or
     * a ringtone on a device without a phone radio.
     */
    private void setRingtone(final int index, final int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Invalid rows yield null and get the could-not-get-item toast.
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams are refused because there is no file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        final boolean canUseCellular = canUseCellular();
                        // Notification and alarm sounds are allowed without a phone radio. Only
                        // the ringtone type needs canUseCellular.
                        if (canUseCellular || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers in this class pass only the three RingtoneManager types, so the
                // exception marks any other value.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Each tick flips the current-time label's visibility. The tick rate is set inside BlinkTimer.
     * stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        public void run() {

            if (currentTimeView != null) {
                // A missing view leaves blinkVisible unchanged, so the first tick after the view
                // appears makes it invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the bar and the time label. It stops
     * reposting when playback stops or the bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int curTime = audioService.getCurrentPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTime(TimeFormatter.format(curTime));
                    } else {
                        // A -1 position goes to setProgress, which clamps it to 0, while the label
                        // shows 0:00.
                        seekBar.setProgress(curTime);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing ends the loop on pause or stop. Refreshing
                    // after playback resumes restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(final boolean playing) {

        // The pause button shows only when playing and the service holds this list. Every other
        // case shows the play button.
        final boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label is forced visible so that stopping mid-blink does not leave the time hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(final String text) {

        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused afterwards, so each call
            // replaces the text on screen.
            if (toast == null) {
                toast = Toast.makeText(Audio567795.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. The comparison has no side
     * effects.
     */
    private boolean isNewBadHtml(final String html) {
        final boolean isNew = (html != null && !html.equals(lastBadHtml));
        return isNew;
    }

    /**
     * Can be called from a fetch callback, so all UI work is posted. A null result, or one that is
     * `AudioResult.empty()` by reference, shows only the item's title.
     */
    void showTrackInfo(final AudioItem item, final AudioResult trackInfo) {
        // The fetch state is cleared before posting, so a save during the post does not restart
        // the fetch.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // All dialog work goes through the handler onto the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed, so the next request
                    // rebuilds it and onPrepareDialog fetches again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty result is compared by reference, so only the shared
                    // AudioResult.empty() instance counts as no data.
                    if (trackInfo != null && trackInfo != AudioResult.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        {
                            // A fetched title follows the item title after a blank line. For
                            // example, item "Radio" with fetched "Song" gives "Radio", a blank
                            // line, then "Song". An empty fetched title leaves the item title
                            // alone.
                            String desc = trackInfo.getTitle().length() > 0 ? item.title + newLine + newLine + trackInfo.getTitle() : item.title;
                            trackInfoTitle = desc;
                        }
                        // format shoutcast metadata
                        {
                            // Any non-zero status reads as online.
                            String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            // Status, current and unique listeners, peak, maximum and bitrate each
                            // take one line.
                            String description = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
                            trackInfoShoutcast = description;
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = ""; // clear these to simplify TrackInfoDialog
                    // The description always comes from the item itself, not from the fetch.
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a new dialog opens at the top.
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the fields
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
}
