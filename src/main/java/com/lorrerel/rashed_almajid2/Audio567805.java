/*
 * Runs one screen's playlist and player controls by coordinating three services through local
 * broadcasts. onCreate builds the playlist from resource arrays or asks
 * Audio567805_PlaylistManager to load or expand it, and the answer arrives in
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * receivers; onStop undoes all of that. autoPlayTrack is shared by refreshPlaylistView and
 * onServiceConnected, so auto-play happens in whichever of them runs once both playlist and
 * service exist. Track info runs pendingTrack, DIALOG_PROGRESS, onPrepareDialog's task,
 * showTrackInfo, then DIALOG_TRACK_INFO.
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
import android.content.res.AssetManager;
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
 * Playlist screen for one audio section. It keeps a local Playlist, binds AudioService to play it,
 * mirrors the service's state through local broadcasts, and runs the per-track context menu: track
 * info, ringtone, notification and alarm sounds, sharing and cache actions. Most control updates
 * apply only while the service holds this same playlist (see isServicePlayingPlaylist).
 */
public class Audio567805 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    
    /**
     * Managed dialog ids, used with showDialog and removeDialog. Showing DIALOG_PROGRESS is what
     * starts a track-info lookup in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    
    /**
     * -1 until onCreate replaces it with AppIdentity.getDefaultId. The value is passed to
     * AppIdentity.getAppName when share text falls back to the app name.
     */
    int themeColor = -1;
    
    /**
     * Last background color received in onToolbarSwatchReady. It is applied to the music controls'
     * layout.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText", restored in onCreate and
     * compared with the no_track placeholder to decide whether a title may be replaced or cleared.
     */
    private String statusText;
    
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy.
     * onServiceDisconnected leaves it set, so code here checks it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * -1 means no request is pending. Otherwise it holds the menu code 1, 2 or 3 (ringtone,
     * notification, alarm), not a RingtoneManager constant, across the permission dialogs and the
     * settings screen.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index waiting along with pendingRingtoneType. Both are set together and cleared
     * together when the request completes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * A row tap plays the tapped adapter position through playTrackAt. A negative index returns
     * before the playlist cursor or the service is touched.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * With no playlist or an invalid index the menu gets nothing at all. A null item still gets
     * the generic header and the sound and share entries, but no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The item id carries the track index and the group id carries the action;
        // onContextItemSelected reads them back the same way. Group 6 is track info, 1 to 3 are
        // the ringtone types and 4 is share.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                // Generic header used only when the playlist returns no item for a valid index.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on a device with a phone. setRingtone refuses it
            // there as well.
            if (allowRingtone && hasTelephony()) menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (allowNotificationSound) menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound) menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (allowShare) menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567805_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string-array resource,
        // not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    private boolean isServicePlayingPlaylist() {
        // True only when the service is bound, the local playlist is loaded and the service holds
        // the same playlist. This gates seeking, prev/next, the pause button and every broadcast
        // update.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    
    private boolean canWriteSettings() {
        // Below API 23, WRITE_SETTINGS needs no runtime grant. The short-circuit also keeps
        // Settings.System.canWrite, added in API 23, from being called on older versions.
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by whichButton. A back press
     * or an outside touch reaches the cancel listener instead, so callers must clear their pending
     * state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(this);
        settingsBuilder.setMessage(message);
        settingsBuilder.setPositiveButton(android.R.string.ok, onClickListener);
        settingsBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
        settingsBuilder.setOnCancelListener(onCancelListener);
        settingsBuilder.create().show();
    }
    
    /**
     * Remembers the request, then offers the system write-settings screen. Declining or cancelling
     * the dialog drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Settings screen for this app's own package. The literal must follow any
                        // change to the package name.
                        intent1.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
                        // Request code 50 must match the check in onActivityResult, which resumes
                        // the pending ringtone request.
                        Audio567805.this.startActivityForResult(intent1, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }
    
    /**
     * Second gate, after WRITE_SETTINGS: WRITE_EXTERNAL_STORAGE must also be granted at runtime.
     * Without it, the method asks for it, showing a rationale dialog first when the platform says
     * one is due, and returns. onRequestPermissionsResult then finishes the job. The menu code
     * doubles as the permission request code, so only 1, 2 or 3 may be passed.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // Stored first, so the request survives the asynchronous permission dialog and
        // onRequestPermissionsResult can read the track index back.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        boolean hasWriteStoragePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasWriteStoragePermission) {
            // When the platform says a rationale is due, an explanation is shown first, and only
            // its OK button issues the request with the stored menu code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending menu code (1 to 3).
                                // onRequestPermissionsResult maps it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio567805.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else {
                // No rationale due means the system dialog is asked for at once, with the menu
                // code (1, 2 or 3) as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // Returning keeps pendingRingtoneType and pendingTrackIndex set, because the
            // permission result arrives later and needs them.
            return;
        }
        // Maps the menu code to a RingtoneManager type. Code 3 becomes TYPE_ALARM, whose value is
        // 4, so menu codes and RingtoneManager constants must never be mixed. Any other code plays
        // nothing but still clears the pending request.
        switch (ringtoneType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Cleared after a direct run, since no callback follows when permission was already
        // granted.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission; every other code goes to the
        // base class. The pending request is cleared after every result, including a refusal, so
        // asking again needs a fresh pick from the menu.
        boolean permissionGranted;
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted, and it is treated
                // as refused.
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                // Example: code 3 with grantResults {PERMISSION_GRANTED} sets the stored track as
                // TYPE_ALARM. Every case reads pendingTrackIndex, so it must still hold the index
                // saved by setRingtoneWithPermission when the result arrives.
                if (permissionGranted) setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not used. Permission is read back with canWriteSettings after returning
        // from the settings screen. The replay goes through setRingtoneWithPermission, which may
        // still ask for storage permission.
        if (requestCode == 50) {
            boolean permissionGranted = canWriteSettings();
            if (permissionGranted) {
                // Both values must still be set. A request already cleared (-1) makes the return
                // from settings do nothing.
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base call always runs, including for code 50, so results for other request codes
        // still reach AndromoActivity.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * ringtoneType here is a RingtoneManager constant. Checks run in order: external storage
     * mounted, playlist present, valid index, not a live stream, and a phone present for
     * TYPE_RINGTONE. Each failure shows a toast and starts nothing. The work is done by
     * SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        // Storage is checked first. An unmounted card gives its own toast naming the sound type,
        // before the playlist or index is looked at.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    // Example: a live stream chosen as an alarm shows unable_to_set_live_stream
                    // filled with the alarm_sound string. getRingtoneTypeName throws for any value
                    // that is not a RingtoneManager constant, so only converted types may reach
                    // this point.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent svc = new Intent(this, SetRingtoneService.class);
                    // The extra keys must match what SetRingtoneService reads. The playlist folder
                    // is passed along with the item.
                    svc.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    svc.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svc.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    // Runs as a started service. Its outcome is broadcast as RINGTONE_SET or
                    // ERROR, the two actions SetRingtoneReceiver is registered for in onStart.
                    startService(svc);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Order matters here. The broadcast manager is fetched before onStart registers receivers with
     * it, the controls are inflated before the buttons are looked up, and the recycler and layout
     * manager exist before refreshPlaylistView runs. Saved state is restored before the playlist
     * load picks its max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio567805_activity_title);
        // Inflate music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            // When the stub inflates nothing, it is hidden so no empty bar remains at the bottom.
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other buttons only need this activity as their click listener, so they stay local.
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is read from audio_main without a null check. setHasFixedSize(true) lets it
        // skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first onCreate of an instance sees -1 here. Afterwards themeColor holds the app
        // identity id.
        if (themeColor == -1) {
            themeColor = AppIdentity.getDefaultId(this);
        }
        // Becomes true when recreation interrupted a running track-info lookup. It then makes the
        // playlist load below ask for a max age of 0.
        boolean readAudioItem = false;
        // These keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorMessage = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingTrack means a track-info lookup was in progress. It forces a zero
            // max age below.
            if (pendingTrack != null) readAudioItem = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores statusText again and writes it into the title view if that view
            // exists yet.
            if (statusText != null) setTrackTitle(statusText);
            // Restored so that onCreateOptionsMenu can restart the refresh spinner once the menu
            // item exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no auto-play. Any other value is played once the service and the playlist
            // are both ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlay = false;
        // autoPlayPending always starts false here. Only the AutoPlayTrack extra can start
        // playback from this screen.
        autoPlayPending = autoPlay;
        // While the playlist manager is already loading or expanding, no second request is sent;
        // its broadcast will deliver the playlist.
        if (!Audio567805_PlaylistManager.isLoadingOrExpanding(this)) {
            // The decision comes from the track-types and track-files arrays. Expandable playlists
            // are loaded asynchronously from the saved JSON file through the manager service. The
            // others are built right here from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567805_track_types, R.array.Audio567805_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu. It is only ever true for
                // an expandable playlist.
                needRefresh = true;
                long maxAgeMilliSecs = 0;
                // The max age is 0 when restoring an open or pending track-info dialog, and
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise. It is passed to the playlist
                // manager unchanged.
                if (!trackInfoShown && !readAudioItem) maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                // The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Until then
                // playlist stays null, so prev, next, share and the ringtone actions report
                // error_no_playlist.
                loadPlaylistFile(maxAgeMilliSecs);
            }
            else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                // Same id literal as in expandPlaylist, so a playlist built here and one built for
                // expansion carry the same id.
                playlistBuilder.id = "Audio567805/playlist_1007913_841869_567805";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio567805_track_files, R.array.Audio567805_track_titles,
                        R.array.Audio567805_track_descriptions, R.array.Audio567805_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from the preferences file, so a rebuilt playlist starts in the user's
                // last shuffle and repeat modes.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                // audioService is still null during onCreate, because binding only starts in
                // onStart. So this call only attaches the adapter and restores the scroll
                // position; auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else {
            // After recreation these flags came from the bundle; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio567805_track_types, R.array.Audio567805_track_files);
                needRefresh = playlistExpandable;
            }
            // While an expansion runs, the spinner is requested. The menu does not exist yet here,
            // so this only sets refreshAnimating for onCreateOptionsMenu.
            if (Audio567805_PlaylistManager.isExpanding(this)) updateRefreshMenuItem();
        }
        // Set the default stream to control with the volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ad into the content layout.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get the rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means the colors are taken from the toolbar theme.
        applyToolbarColor(-1);
    }
    
    /**
     * -1 selects the toolbar theme's text color, and any other value is used as given. activeColor
     * is derived from normalColor through the theme. Transport buttons and time labels use
     * normalColor. The shuffle and repeat indicators start with activeColor until
     * updateModeIndicators repaints them.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                // If the theme attribute does not resolve, normalColor keeps its previous value,
                // which starts as 0xDFFFFFFF.
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        }
        else {
            normalColor = toolbarColor;
        }
        // activeColor equals normalColor when the theme attribute does not resolve. The shuffle
        // and repeat indicators then look the same in every mode.
        activeColor = normalColor;
        int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyle), normalColor);
        }
        // Each control is looked up by id on every call, and any missing one is skipped. The
        // method can therefore run before or after the controls stub is inflated.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if (trackTextView != null) {
            trackTextView.setTextColor(normalColor);
        }
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if (currentTextView != null) {
            currentTextView.setTextColor(normalColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(normalColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves the controls' background as it is. The text color is applied
        // either way.
        if (bgColor != -1) {
            // Stored in toolbarColor as well as painted on the controls, so the bar matches the
            // toolbar swatch.
            toolbarColor = bgColor;
            LinearLayout llPlay = (LinearLayout) findViewById(R.id.music_controls);
            if (llPlay != null) {
                llPlay.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
    
    /**
     * Fills the dialog fields for a live stream. AudioResult is compared by reference, so only the
     * very instance returned by empty() counts as empty. Example: title "Radio" with description
     * "Jazz" gives "Radio\n\nJazz" where the line separator is "\n". Artist, album and year are
     * cleared so the dialog hides those sections.
     */
    private void fillTrackInfo(AudioItem finalTrack, AudioResult finalTrackInfo2) {
        String a2;
        if ((finalTrackInfo2 != null) && (finalTrackInfo2 != AudioResult.empty())) {
            a2 = System.getProperty("line.separator");
            infoTitle = finalTrackInfo2.getTitle().length() > 0 ? (finalTrack.title + a2 + a2 + finalTrackInfo2.getTitle()) : finalTrack.title;
            // A nonzero status reads as online. The block has five lines: status, current/limit
            // listeners, peak, max and bitrate.
            infoComment = getString(finalTrackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    a2 +
                    getString(R.string.metadata_current_listeners, finalTrackInfo2.currentListeners, finalTrackInfo2.uniqueListeners) +
                    a2 +
                    getString(R.string.metadata_peak_listeners, finalTrackInfo2.peakListeners) +
                    a2 +
                    getString(R.string.metadata_max_listeners, finalTrackInfo2.maxListeners) +
                    a2 +
                    getString(R.string.metadata_bitrate, finalTrackInfo2.bitrate);
        }
        else {
            infoTitle = finalTrack.title;
            infoComment = "";
        }
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // Description always comes from the item, whether or not the stream returned data.
        infoDescription = finalTrack.description;
    }
    
    /**
     * May be called from a lookup's worker thread, so the UI work is posted to the main-thread
     * handler. The task and pendingTrack are cleared first. This keeps a later cancel of the
     * progress dialog from touching a finished task, and keeps onSaveInstanceState from saving a
     * lookup that has ended.
     */
    void showTrackInfo(final AudioItem finalTrack, final AudioResult finalTrackInfo2) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public final void run() {
                    // removeDialog, not dismiss: the next showDialog creates a fresh dialog, and
                    // onPrepareDialog starts a new lookup. The scroll offset is reset so a new
                    // dialog opens at the top.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(finalTrack, finalTrackInfo2);
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(finalTrack.uri);
                }
            });
        }
    }
    
    /**
     * False for null and for the uri whose last lookup returned nothing. A live stream that failed
     * once is not fetched again while lastErrorMessage holds it, even across recreation.
     */
    private boolean isNewHtml(String newHtml) {
        return ((newHtml != null) && !newHtml.equals(lastErrorMessage));
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this only on the first showDialog for an id, or after removeDialog.
        // Otherwise it reuses the old dialog and runs only onPrepareDialog. That is why every
        // finished lookup removes DIALOG_PROGRESS instead of merely dismissing it.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with each dialog creation and kept, because onPrepareDialog and
                // onSaveInstanceState read it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Only an OK button is offered. Its click and a cancel both reset trackInfoShown,
                // so onSaveInstanceState stops recording the dialog as visible.
                return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Any button or cancel clears the flag, so the dialog is not
                                // reopened after recreation.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                // Indeterminate, because the lookup tasks report no progress to this dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs stops it and drops the dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                // Ids other than the two above are left to the base class.
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base preparation runs first. Then the text fields set by fillTrackInfo or the load
        // listeners are copied into the view kept from onCreateDialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (heading, divider and text) is shown only when its field is
                // non-null and non-empty; otherwise all three are GONE.
                if (trackInfoShown && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Unlike the other sections, the title is never hidden. A null or empty
                        // title shows track_has_no_title.
                        titleText.setText((infoTitle == null || infoTitle.length() <= 0) ?
                                getString(R.string.track_has_no_title) : infoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    // Album uses the same rule as artist: heading, divider and text are all
                    // visible with a non-empty value and all GONE without one.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    // The shoutcast section shows infoComment, the status and listener block built
                    // by fillTrackInfo for live streams. It is empty for files.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoComment);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    // Only the description section restores the scroll offset, so a dialog without
                    // a description always opens at the top.
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so it runs after the new text is laid out. The offset is
                                // 0 for a new dialog and the saved value after recreation.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
                break;
            case DIALOG_PROGRESS:
                // Live streams query the stream's uri unless it failed before. Other tracks are
                // read from an asset or over HTTP. With no pending track, the dialog is closed on
                // the next loop pass.
                if (pendingTrack != null) {
                    // Captured as a final local because the task callbacks and the posted
                    // runnables need the item after pendingTrack has been cleared.
                    final AudioItem finalTrack = pendingTrack;
                    if (finalTrack.type.isLiveStream()) {
                        if (isNewHtml(finalTrack.uri)) {
                            // pendingTrack stays set while the fetch runs, so onSaveInstanceState
                            // can save it and a recreated activity repeats the lookup.
                            pendingTrack = finalTrack;
                            // currentTask holds the fetch, so a cancel of the progress dialog or
                            // onDestroy can stop it.
                            Downloads htmlFetcher = new Downloads(new Audio567805DownloadResultCallback(this, finalTrack));
                            currentTask = htmlFetcher;
                            htmlFetcher.execute(new String[]{finalTrack.uri});
                        }
                        else {
                            // Example: a stream uri equal to lastErrorMessage skips the network
                            // and goes straight to showTrackInfo with the empty result.
                            // fillTrackInfo then shows only the item's title and description.
                            showTrackInfo(finalTrack, AudioResult.empty());
                        }
                    }
                    else {
                        pendingTrack = finalTrack;
                        // One listener serves both the asset and the HTTP paths. It receives the
                        // item so the dialog title and description come from the playlist, not
                        // from the file.
                        LoadListener listener = new Audio567805TrackInfoLoadListener(this, finalTrack);
                        if (finalTrack.isAsset()) {
                            AssetMetadataTask assetFetcher = new AssetMetadataTask(listener);
                            currentTask = assetFetcher;
                            try {
                                AssetFileDescriptor afd;
                                String assetPath = finalTrack.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3". A null or empty folder
                                // leaves the uri as it is.
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetPath = folder + '/' + assetPath;
                                }
                                AssetManager am = getAssets();
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed in the package. The catch below then shows the item
                                // without metadata.
                                afd = am.openFd(assetPath);
                                assetFetcher.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    // Task and track are cleared before posting, so a later cancel
                                    // or save does not see a lookup that never started. The post
                                    // makes the fallback run after this preparation returns.
                                    handler.post(new Audio567805ShowTrackInfoRunnable(this, finalTrack));
                                }
                            }
                        }
                        else {
                            // Every non-asset, non-stream track goes through FileMetadataTask with
                            // its uri.
                            FileMetadataTask httpFetcher = new FileMetadataTask(listener);
                            currentTask = httpFetcher;
                            httpFetcher.execute(new String[]{finalTrack.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // Posted, so the error runnable removes the progress dialog after this
                        // preparation has finished showing it.
                        handler.post(new Audio567805TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }
    
    /**
     * Empty, and the base implementation is not called, so leaving the app with Home triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingTrack is saved only while a lookup runs; restoring it re-enters the lookup path
        // in onCreate.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorMessage);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and restoring defaults to 0.
        if (trackInfoShown && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The text fields are saved even when no dialog is open. If ShowingTrackInfo was true, the
        // restored dialog therefore shows the same text without a new lookup.
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoComment);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        // These three flags are read back in onCreate under the same keys before the playlist load
        // decides what to do.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only the base restore. Every field of this class is restored in onCreate from the same
        // bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * The filename must match savePlaylist, expandPlaylist and the load intent in
     * onContextItemSelected; all four use the same JSON file.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver registered
        // in onStart handles either, and a NOT_LOADED answer starts an expansion.
        Intent svc = new Intent("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.action.LOAD", null, this, Audio567805_PlaylistManager.class);
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567805_playlist.json");
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(svc);
    }
    
    /**
     * Written from lookup callbacks and read on the main thread, hence volatile.
     */
    volatile String lastErrorMessage;
    /**
     * True when the playlist comes from the manager service instead of being built from resources.
     * It enables the save in onStop, the reloads in onRestart and the refresh item.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready. onCreate always
     * sets it false, so as the code stands only autoPlayTrack starts playback.
     */
    private boolean autoPlayPending;
    
    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it. Restores
     * the listIndex saved by savePlaybackState. Auto-play runs at most once: autoPlayTrack is
     * reset after one attempt, whether or not it played.
     */
    private void refreshPlaylistView() {
        // Returns when the recycler has not been looked up yet, so broadcast handlers can call
        // this at any time.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity three times: as context, as item click listener and
            // as context-menu creator.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567805));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The cache sync also runs once the playlist is in the list.
        if (cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The position saved by savePlaybackState is reapplied, or 0 (the top) when none is
            // stored.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // With no service yet, onServiceConnected handles auto-play instead.
        if (playlist != null && audioService != null) {
            boolean playOnCreate = false;
            // Example: AutoPlayTrack 2 with the service stopped plays index 2. With the service
            // paused on this same playlist, nothing plays. Either way autoPlayTrack becomes -1, so
            // a later reload never replays it.
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. A paused track of this playlist, or anything playing, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playOnCreate = true;
                }
                if (playOnCreate) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                        playOnCreate = true;
                    }
                    if (playOnCreate) playTrackAt(0);
                }
                else {
                    // Nothing to auto-play, so autoPlayPending is left untouched.
                    return;
                }
            }
            // Reached after either auto-play branch, so a pending request is consumed at most
            // once.
            autoPlayPending = false;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position and player state outlive the activity.
        savePlaybackState();
        retainedInstance = false;
    }
    
    /**
     * Vertical scroll offset of the track-info text in pixels. showTrackInfo sets it to 0 for each
     * new dialog, and onSaveInstanceState reads it from the view while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * The six info* fields hold the dialog text. fillTrackInfo or the load listeners fill them,
     * onPrepareDialog copies them into the view, and the bundle preserves them across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved as ShowingTrackInfo and
     * gates both the dialog fill and the scroll save.
     */
    boolean trackInfoShown;
    /**
     * Local playlist. A PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces it with the
     * manager's instance, and onServiceConnected replaces it with the service's instance when the
     * two match.
     */
    private Playlist playlist;
    private boolean retainedInstance;
    /**
     * Item whose info is being looked up. It is set before showDialog(DIALOG_PROGRESS) and cleared
     * by showTrackInfo, a cancel, a failed asset open or onDestroy.
     */
    AudioItem pendingTrack;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi pendingLoader;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Exactly one of play and pause is visible at a time, as set by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Starting color for the controls until applyToolbarColor reads one from the theme or the
     * swatch.
     */
    private int normalColor = 0xDFFFFFFF;
    private int activeColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect. bindingPending
     * covers the gap between bindService and the connection, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Non-null exactly while registered with broadcastManager. onStart creates it and onStop
     * unregisters it and sets it null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether the refresh item stays in the options menu. It follows playlistExpandable on a fresh
     * start and comes from the bundle after recreation.
     */
    private boolean needRefresh;
    
    /**
     * The refresh menu item, or null when the menu was built without it or before
     * onCreateOptionsMenu has run.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    
    /**
     * Writes the list position, the playlist's player-state name and its current index to this
     * activity's private preferences. Nothing is written while layoutManager is null. In this
     * class only listIndex is read back, by refreshPlaylistView.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0. commit
            // writes synchronously, before onPause returns.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: with rows 4 to 9 fully visible, 4 is stored and refreshPlaylistView later
            // scrolls to row 4.
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The enum name is stored, so the saved value is an exact constant name of
                        // that enum.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change. onPause sets the flag
        // back to false.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Shuffle and repeat modes live in this named file. listIndex and playback state use
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Enum valueOf returns a constant or throws, so the playlist and service fallbacks below run
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String modeStr;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // The stored string must be an exact ShuffleMode name, since valueOf throws on
            // anything else. A missing key reads as SEQUENTIAL.
            modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Same lookup as getShuffleMode, for the REPEAT_MODE key with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        String modeStr;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same rule for RepeatMode; a missing key reads as OFF.
            modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    
    /**
     * ringtoneReceiver and playlistReceiver follow the same rule as audioServiceReceiver: non-null
     * only while registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Feature switches, all true here. A false value hides the matching context-menu entry, and
     * onContextItemSelected also ignores its group.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Controls only the share item in the options menu. The per-track share entry uses allowShare.
     */
    private boolean allowShareMenu = true;
    
    /**
     * seekBar is looked up each time because onStop clears it. A position or duration of -1 from
     * the service shows as "0:00". While playing, this starts progressRunnable's one-second loop.
     * When the service does not hold this playlist, the controls reset to the no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared()) {
                    // The seek bar's max is the service's duration, so its progress,
                    // getCurrentPosition and seekTo all use one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown or the no_track placeholder
                    // is, so text set by broadcasts, such as an error, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeString;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);
                    String totalTimeString;
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTimeString = TimeFormatter.format(totalDuration);
                    }
                    else {
                        totalTimeString = "0:00";
                    }
                    setTotalTime(totalTimeString);
                    if (audioService.isPlaying()) {
                        // The first progress tick runs one second from now and keeps reposting
                        // only while the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Service not prepared yet: the bar resets to 0 but stays enabled, and the
                    // time labels keep their earlier text.
                    seekBar.setProgress(0);
                }
                // A new listener replaces any earlier one on each refresh. It captures nothing but
                // this activity, so reading audioService at drag time sees the current reference.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser excludes the setProgress calls made by updates, so only drags
                        // seek. Seeking also requires the service to hold this playlist.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) audioService.seekTo(progress);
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
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The recycler is read without a null check, so this branch depends on onCreate
                // having set it. The rows are redrawn to match the reset controls.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops once playback
     * stops or the service reference is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String currentTimeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else {
                        // position is -1 on this path, and ProgressBar clamps a value below its
                        // minimum, so the bar shows the start.
                        seekBar.setProgress(position);
                        currentTimeString = "0:00";
                    }
                    setCurrentTime(currentTimeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, the
     * main thread, so posted runnables may touch views.
     */
    private final Handler handler = new Handler();
    
    /**
     * Builds the playlist unexpanded and hands it to the manager before the EXPAND request, which
     * carries the resource array ids and SAVE_AFTER_EXPANDING. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Uses the application context for the intent, so the request does not hold this activity.
        Intent svc = new Intent("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567805_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio567805/playlist_1007913_841869_567805";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        // This playlist is built without fromResources, so it carries no track arrays. The arrays
        // travel as resource ids in the extras below, and the manager receives this instance
        // through setCurrentPlaylist first.
        Playlist notExpandedPlaylist = playlistBuilder.build();
        Audio567805_PlaylistManager.setCurrentPlaylist(notExpandedPlaylist);
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567805_track_files);
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567805_track_titles);
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567805_track_descriptions);
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567805_track_types);
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567805_playlist.json");
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        // The spinner starts at once. PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, stops it.
        updateRefreshMenuItem();
    }
    
    /**
     * Before the menu item exists, refreshAnimating remembers the request so onCreateOptionsMenu
     * can apply it. The flag is saved as "StartProgressWhenActionReady".
     */
    void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }
    
    /**
     * Collapsing the item and clearing the flag together also cancel a spinner that was only
     * requested before the menu existed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
    
    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing. It is saved in the bundle and compared
        // against no_track elsewhere.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * currentTimeView is cached on first use. onStop clears trackTitleView and seekBar but not
     * this field, so the blink code can keep using it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    
    /**
     * Resets progress and the current-time label only. The total-time label keeps its value.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Example: title "Song" with artist "A", album "B" and year "C" gives "Song (A, B, C)".
     * Without the artist it gives "Song (B, C)". With an empty title the uri is used alone,
     * without parentheses. The result is always wrapped in R.string.listening_to, even when it
     * stays "".
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackLabel = item.title;
            if (trackLabel != null && trackLabel.length() > 0) {
                String first = item.artist;
                String second = item.album;
                String third = item.year;
                boolean hasFirst = (first != null && first.length() > 0);
                boolean hasSecond = (second != null && second.length() > 0);
                boolean hasThird = (third != null && third.length() > 0);
                if (hasFirst || hasSecond || hasThird) {
                    trackLabel += " (";
                    if (hasFirst) {
                        trackLabel += first;
                        if (hasSecond) trackLabel += (", " + second);
                        if (hasThird) trackLabel += (", " + third);
                    }
                    else {
                        if (hasSecond) {
                            trackLabel += second;
                            if (hasThird) trackLabel += (", " + third);
                        }
                        else {
                            if (hasThird) trackLabel += third;
                        }
                    }
                    trackLabel += ")";
                }
                // Items that share their uri get a space and the uri appended.
                if (item.hasUrl()) {
                    if (trackLabel.length() > 0) trackLabel += " ";
                    trackLabel += item.uri;
                }
                title = trackLabel;
            }
            else {
                trackLabel = item.uri;
                if (trackLabel != null && trackLabel.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Updates the service, the local playlist, the indicator and the preferences. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Service, playlist, indicator and preferences all change together, so the next
        // getRepeatMode, which reads preferences, returns the new mode.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }
    
    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is
     * reshuffled only when its order differs from the local one. When both are the same object
     * (after onServiceConnected adopts the service's instance), the order already matches, so the
     * list is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Choosing SEQUENTIAL only sets the mode; this method reorders nothing in that case.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // PLAYLIST_MODE is the key getShuffleMode reads. commit writes it before the toast
                // appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }
    
    /**
     * SHUFFLE keeps the current drawable and uses normalColor; every other mode shows the shuffle
     * icon with activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * OFF uses the plain icon with activeColor. ONE_TRACK switches to the repeat-one icon, and
     * ALL_TRACKS keeps the plain icon. Both of those use normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second setColorFilter replaces the one set just before, so ALL_TRACKS
                    // ends up drawn with normalColor.
                    repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Both modes are read from preferences. It is called after the service connects and after each
     * playlist load or expansion.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * A single Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // bindingPending prevents a second bindService between this call and onServiceConnected.
        // onStop resets both flags after unbinding.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent svc = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is sent with the start intent, just as with the play intents in
            // onClick and the download-and-play request.
            svc.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // later on the main thread, which is when serviceBound is set.
            bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding has no pending flag. cacheBound becomes true only when cacheConnection
        // connects.
        if (!cacheBound) {
            bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once and unregistered in onStop. The null checks keep a
        // second onStart from registering it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The service may not be connected yet. The controls show the idle state until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and never while the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio567805_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task is cancelled before the cache service is unbound, because the task reads
        // cacheService from its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            // Both binding flags are reset so the next onStart binds again. audioService keeps its
            // reference until onDestroy.
            serviceBound = false;
            bindingPending = false;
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
        // Cached views are cleared so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        // The spinner stops here. An expansion still running will broadcast to a receiver that is
        // no longer registered, and onRestart checks the manager's status instead.
        stopRefreshAnimation();
    }
    
    /**
     * Blinking marks the paused state. It starts on a Paused broadcast, and after a reconnect or a
     * playlist load while the service is paused.
     */
    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    /**
     * Stops only when currentTimeView is known, and leaves it visible.
     */
    void stopTitleBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing with this playlist in the service. Play is shown
        // otherwise, so exactly one of the two is visible.
        boolean showPauseButton = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Each tick toggles the visibility of the current-time text; titleVisible holds the state to
     * apply next.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the current time and the second shows it again.
     */
    private boolean titleVisible = false;
    
    /**
     * The local cursor moves first, even without a service. The item comes from the adapter, so
     * the index is an adapter position. Without a service reference nothing plays. If the service
     * is not bound yet, it is bound with the same play intent.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem item;
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so TRACK_INDEX is
                // read against the same list the adapter showed.
                audioService.setPlaylist(playlist);
                // Each user-started play resets the service's retryCount and turns off its
                // auto-play.
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // The action name comes from the service and the intent targets the service's
                // runtime class, so the play request reaches the same instance.
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackIndex);
                startService(svc);
                // Cleared so the title view is looked up again on the next refresh.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingPending = true;
                    bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }
    
    private void savePlaylist() {
        // The manager answers with PLAYLIST_SAVED, which PlaylistManagerReceiver listens for but
        // takes no action on.
        Intent svc = new Intent("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.action.SAVE", null, this, Audio567805_PlaylistManager.class);
        svc.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567805_playlist.json");
        // This playlist is handed to the manager before the SAVE request is sent.
        Audio567805_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svc);
    }
    
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play always hands the local playlist to the service, replacing whatever it
                    // held. Without a bound service the tap does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the current index, or 0 when there is no playlist.
                    svc.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    // Pause and stop go to the service without checking which playlist it is
                    // playing.
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            case R.id.prev:
                // With this playlist in the service, the service moves. Otherwise only the local
                // cursor moves and the list redraws; nothing plays.
                if (isServicePlayingPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) rvAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if (rvAdapter != null) rvAdapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL turns shuffle on; any other stored mode turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    // Any mode outside the three listed leaves repeat unchanged and shows no
                    // toast.
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index added in onCreateTrackContextMenu. Items with id -1 are
        // not per-track.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // The lookup starts in onPrepareDialog once showDialog runs; this branch only records
            // the item.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingTrack must be set before showDialog. Otherwise onPrepareDialog
                        // posts the error runnable instead of starting a lookup.
                        pendingTrack = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            }
            case 1:
                // Codes 1 to 3 check WRITE_SETTINGS first and open the settings screen when it is
                // missing; storage permission follows in setRingtoneWithPermission.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4: {
                if (allowShare) {
                    String trackTitle;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // buildTrackLabel always wraps its text in listening_to, so the
                            // fallback below applies only when that wrapped string is itself
                            // empty.
                            trackTitle = buildTrackLabel(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        AppIdentity.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        }
                        else {
                            int resourceId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio567805.this, resourceId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        int resourceId = R.string.error_no_playlist;
                        Toast.makeText(Audio567805.this, resourceId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            case 11: {
                // Download the track and play it when the download has finished.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each use gets its own request code. PendingIntent identity ignores
                        // extras, so reusing a code with flags 0 for the same action and service
                        // would return an earlier PendingIntent carrying the old track index and
                        // title.
                        int startAudioRequestCode = IdGenerator.next();
                        Playlist requestPlaylist = playlist;
                        String title = audioItem.title;
                        Intent requestIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null,
                                Audio567805.this, AudioService.class);
                        requestIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackIndex);
                        requestIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                        if (requestPlaylist != null) {
                            // The play request carries this playlist's id and the manager prefix,
                            // so it names the list its TRACK_INDEX refers to.
                            requestIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", requestPlaylist.id);
                        }
                        requestIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio567805_PlaylistManager.getPrefix());
                        // A null or empty title is left out of the request.
                        if (title != null && !title.isEmpty()) {
                            requestIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
                        }
                        // The play request carries a PendingIntent that loads this playlist's JSON
                        // file, created with its own request code for the same reason.
                        Intent laIntent = Audio567805_PlaylistManager.createLoadIntent(this, "Audio567805_playlist.json");
                        requestIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), laIntent, 0));
                        PendingIntent startAudioIntent = PendingIntent.getService(this, startAudioRequestCode,
                                requestIntent, 0);
                        if (startAudioIntent != null) {
                            // A bound cache service is called directly. Otherwise the cache
                            // service is started with the autoplay extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, startAudioIntent);
                            }
                            else {
                                // Start the cache service.
                                Intent svc = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
                                svc.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", startAudioIntent);
                                startService(svc);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                return true;
            }
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only cacheable items that are not live streams are queued; others are
                    // ignored without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent svc = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the track, the same way as a row tap.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only on the track the service is currently playing from this
                // playlist.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                return true;
            case 18: {
                // Reset the playback position of the track.
                if (audioService != null && playlist != null) {
                    boolean doUpdateList = false;
                    // For the current track, the service seeks to 0 and the saved progress is
                    // cleared. Other tracks only have their saved progress cleared, which needs
                    // the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        doUpdateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        doUpdateList = true;
                    }
                    if (doUpdateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the cached copy for the item's uri. Without a bound cache service, the
            // service is started with the DELETE action instead.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItemD = playlist.getItem(trackIndex);
                    if (audioItemD != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItemD.uri);
                        }
                        else {
                            // Start the cache service.
                            Intent svc = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audioItemD.uri);
                            startService(svc);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem saveItem;
        // When sharing is allowed, the share item is always shown as an action with the share
        // icon. Otherwise it is removed from the menu.
        if (allowShareMenu) {
            saveItem = menu.findItem(R.id.share);
            if (saveItem != null) {
                saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (saveItem != null) {
                    saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    saveItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item appears only for expandable playlists; refreshMenuItem is kept for the
        // animation calls.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                updateRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        int messageRes = Menu.NONE;
        boolean actionItemSelected = false;
        Intent shareIntent = null;
        switch (itemId) {
            case R.id.goto_current_track:
                // This item only shows a toast.
                messageRes = R.string.no_current_track;
                if (messageRes != Menu.NONE) Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                actionItemSelected = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService((svc));
                }
                actionItemSelected = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist. Without one, actionItemSelected stays false and
                // the item falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionItemSelected = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionItemSelected = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionItemSelected = true;
                }
                break;
            case R.id.share:
                final String supplement = " ";
                String trackTitle = "";
                // The service's now-playing text is preferred, but the no_track placeholder is
                // excluded, and the uri is appended for items that share it. Otherwise the
                // playlist's current item is used, and failing that the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem finalItem = audioService.getCurrentItem();
                    if (finalItem != null && finalItem.hasUrl()) {
                        if (trackTitle.length() > 0) trackTitle += supplement;
                        trackTitle += finalItem.uri;
                    }
                }
                else {
                    // A current index of -1 means no current item, so trackTitle stays empty and
                    // the app-name fallback below is used.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                actionItemSelected = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionItemSelected = true;
                break;
            default:
                break;
        }
        // Items handled here return true; the shuffle items and all others go on to the
        // superclass.
        if (actionItemSelected) return true;
        if (super.onOptionsItemSelected(item)) return true;
        return false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        // shuffleMode sub-menu
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item that matches the stored mode.
        if (miShuffle != null) {
            SubMenu smShuffle = miShuffle.getSubMenu();
            if (smShuffle != null) {
                shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem miShuffleState = smShuffle.findItem(shuffleId);
                if (miShuffleState != null) {
                    miShuffleState.setChecked(true);
                }
            }
        }
        // repeatMode sub-menu
        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if (miRepeat != null) {
            SubMenu smRepeat = miRepeat.getSubMenu();
            if (smRepeat != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts as repeat_mode_off, so a mode not listed in the switch checks OFF.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem miRepeatState = smRepeat.findItem(repeatId);
                if (miRepeatState != null) {
                    miRepeatState.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * PHONE_TYPE_NONE means no voice radio. Without a TelephonyManager the device is treated as
     * having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Accepts only the RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4), and throws on anything else. Menu code 3 is not TYPE_ALARM, so only
     * converted types may be passed here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResId);
    }
    
    /**
     * Example: "Audio" lower-cased gives "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }
    
    /**
     * True only with a cache service, a non-empty path, and an existing file at the service's
     * cached path.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Reconciles cache entries with file presence and current playback on a worker thread.
     * activity must be set before execute, because doInBackground reads its fields from that
     * thread. The loops check isCancelled for each item, so the cancel in onStop ends them early.
     * Returns true when any entry changed, so that onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        
        /**
         * Set by whoever creates the task, before execute. The task reads playlist, cacheService
         * and audioService through it.
         */
        Audio567805 activity;
        
        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during a run applies only to
                // the next sync.
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean removeQueuedRequests = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playlistMatch) currentTrack = activity.audioService.getCurrentItem();
                    else currentTrack = AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.matches(currentTrack);
                            // Untracked uris skip the reconciliation but can still be marked as
                            // the current track in the step below.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem2 = activity.cacheService.getCacheItem(uri);
                                // Pinned entries stay pinned only while caching is allowed and the
                                // file exists.
                                if (cacheItem2.downloaded) {
                                    // Example: a pinned entry whose file was deleted is unpinned.
                                    // With caching disabled it is unpinned even if the file still
                                    // exists.
                                    boolean cacheIntent = allowCache && activity.isCachedFileAvailable(cacheItem2.fileName);
                                    if (cacheIntent == false) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is pinned when its file exists and
                                    // caching is allowed; otherwise it is reset to NONE.
                                    boolean cacheIntent = allowCache && activity.isCachedFileAvailable(cacheItem2.fileName);
                                    if (cacheIntent == true) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem2.state;
                                // Queued requests are queued again while downloads are allowed.
                                // Items that are not cacheable, or are live streams, are left as
                                // they are.
                                if (removeQueuedRequests && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Leftover PLAYING or STREAMING marks on tracks that are not
                                    // current become STOPPED.
                                    if (!playlistMatch || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped.
                            if (playlistMatch && isCurrent) {
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (activity.audioService.isPaused() == true) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only pinning and download state are reconciled. Entries
                    // skipped by continue do not set modified.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem2 = activity.cacheService.getCacheItem(uri);
                                if (cacheItem2.downloaded) {
                                    boolean cacheIntent = allowCache && activity.isCachedFileAvailable(cacheItem2.fileName);
                                    if (cacheIntent == true) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean cacheAllowed = (allowCache && activity.isCachedFileAvailable(cacheItem2.fileName));
                                    if (cacheAllowed == true) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed because the untyped AsyncTask passes Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(modified);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn when the task was cancelled or nothing changed.
            Boolean modified = (Boolean) result;
            if (!isCancelled()) {
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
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
     * Applies AudioService broadcasts to the controls. All of them are ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before any action is handled, so broadcasts about another playlist change
            // nothing here, not even the title.
            if (!isServicePlayingPlaylist()) return;
            if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
                intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button at once, before any sound starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Resets progress and the current time to "0:00" but leaves the total time
                        // in place.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // Stopped clears a real title but leaves the no_track placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi reloads duration and position and restarts the
                        // one-second progress loop. The buttons are then set for playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The time keeps blinking until a Playing, Preparing or Stopped broadcast
                        // calls stopTitleBlink.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so that per-row state follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the placeholder. While stopped, any other title
                // is cleared unless the placeholder is already shown.
                if ((nowPlaying == null || nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // Clear the title when the service is stopped and a title is still showing.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
                // A null message leaves the current title alone.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder works here. The steps below still guard against a null
            // audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // bindingPending is not reset here; onStop resets it together with serviceBound after
            // unbinding.
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Same playlist: the activity adopts the service's instance, so both share one current
            // index and order. If the service's playlist is empty, it receives ours. A different,
            // non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is handled here when the playlist was ready before the service
                // connected.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed even when no playlist is loaded yet, since both modes
            // come from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, so code that runs later
            // still checks the service through it.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, and only then is this screen's own cache
            // file passed to mergeAndDelete.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio567805_cache.dat");
            // A sync runs on every cache connection, and again from refreshPlaylistView after each
            // playlist load while the cache service is bound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio567805.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };


    /**
     * Track index from the AutoPlayTrack extra, -1 for none. refreshPlaylistView or
     * onServiceConnected consumes it, whichever finds both the playlist and the service first.
     */
    private int autoPlayTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the selected track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service reference or a loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds this same instance, no index is remapped; only
                // playerState is copied.
                if (servicePlaylist != loadedPlaylist) {
                    // The service is playing some other playlist, so nothing is handed over and it
                    // keeps playing that one.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the playing item.
                    // Otherwise the item is looked up in the loaded playlist, first as an item and
                    // then by uri. Example: a track at index 3 before a reload that sits at 5
                    // afterwards gets index 5. -1 means not found, and the index is then left
                    // alone.
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null) {
                            newIndex = loadedPlaylist.indexOf(selectedTrack);
                            if (newIndex == -1) {
                                newIndex = loadedPlaylist.indexOfUri(selectedTrack.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(newIndex)) loadedPlaylist.setCurrentIndex(newIndex);
                }
                // Remember the playback mode.
                loadedPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist always receives the loaded one.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the previous local
                // playlist. It is true when the service holds nothing or holds this playlist.
                final boolean notifyUser = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Modes are read from preferences before the loaded playlist takes over, so the
                // user's choices override those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns the instance the manager holds after its load. A null
                // result changes nothing, not even the controls.
                Playlist loadedPlaylist = Audio567805_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Keep the user's current settings.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back at once.
                    savePlaylist();
                    // When notifyUser holds, the loaded playlist is handed to the service again,
                    // after syncServicePlaylist has adjusted its index and player state.
                    if (notifyUser) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because the
                // EXPAND request already asked for SAVE_AFTER_EXPANDING. The player UI is also not
                // refreshed.
                final boolean notifyUser = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio567805_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (notifyUser) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567805.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // STATUS must be an exact PlaylistStatus name. Only an expansion error stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * The running track-info lookup. onPrepareDialog sets it, and showTrackInfo, a progress-dialog
     * cancel or onDestroy clears it.
     */
    AudioInfoTask currentTask;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning, an EXPANDED status triggers another expansion and SAVED loads the file
        // with a one-day max age. Other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio567805_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and references dropped before super.onDestroy.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        // Cleared so that no path in this activity reaches the service after destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int rotation = -1;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
