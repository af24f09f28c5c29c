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
import android.content.res.Resources;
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

public class Audio567796 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, compared
     * against R.string.no_track to decide whether the title may be replaced, and saved and
     * restored with the instance state.
     */
    private String statusText;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text. showTrackInfo resets it to 0, and
	 * onPrepareDialog scrolls back to it after setting the description.
	 */
	int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. An empty or null field hides its heading, divider line
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is set before dialog 3 is shown, cleared by
     * showTrackInfo and by cancelling, and saved as a parcelable so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Lookup task currently running; the progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    AudioInfoTask pendingInfoTask;
	/**
	 * Uri compared by isNewHtml; a live stream whose uri equals it gets an empty result without a
	 * network fetch. Declared volatile so a value written on another thread is seen on the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track list has to be expanded by the playlist manager; the playlist
	 * then travels through the manager's JSON file and is saved again in onStop.
	 */
	private boolean playlistExpandable;
    /**
     * Asks refreshList or onServiceConnected to start track 0 once both the playlist and the
     * service are available; whichever gets there first clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and the flag
     * survives recreation through the saved state.
     */
    boolean showingTrackInfo;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the receivers,
     * so only local broadcasts from this app reach them.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means unset; onCreate replaces it with AppIdentity.getDefaultId, and the share actions
	 * pass it to AppIdentity.getAppName.
	 */
	int themeColor = -1;
    /**
     * Background colour of the control bar, taken from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, found only when needRefreshAction is true; null before the
     * menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Remembers that showRefreshAction was called before the menu existed. onCreateOptionsMenu
	 * then calls showRefreshAction again, which expands the item and clears the flag; it is also
	 * saved across recreation.
	 */
	private boolean progressStarted;
	/**
	 * Keeps the refresh item in the options menu; true when the playlist is expandable.
	 */
	private boolean needRefreshAction;

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound in
     * requestSoundPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_1 = 1;
    private static final int PERMISSION_REQUEST_CODE_2 = 2;
    private static final int PERMISSION_REQUEST_CODE_3 = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Sound request and playlist position waiting for a permission answer; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    /**
     * At most one cache sync runs at a time: syncCache cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi cacheHandle;
    /**
     * Views resolved lazily with findViewById. onStop drops seekBar and trackTitleView so the next
     * start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, so a new message replaces the text of the current
     * one.
     */
    private Toast toast = null;
    /**
     * Colour for active controls, set by applyToolbarTheme; the shuffle and repeat indicators use
     * it for an enabled mode.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for inactive indicators, set by applyToolbarTheme from the toolbar theme's secondary
     * text colour.
     */
    private int tintColor = -536870913;

    /**
     * Set from the binder in onServiceConnected. Both service fields stay set after an unbind, so
     * null checks alone don't show whether a connection is live.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true while connected; bindPending is true from the bindService call until
     * onStop, so onStart does not issue a second bind while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * True between cache service connection and its disconnect or unbind in onStop; onStart binds
     * again when it is false.
     */
    private boolean cacheBound;

    /**
     * Switches that control which context menu actions are offered and acted on, and whether the
     * share action sits in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the current-time text.
     */
    private boolean timeTextVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables touch
     * views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start playing, read from the launching intent's "AutoPlayTrack" extra; -1 means
     * none. Consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Shared by all instances and used by isParentReachable.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    private static boolean enabledFlag = true;

    // Blinks the current time while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // A tick before the view has been resolved does nothing, so the blink starts with the
            // first tick after the view exists.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service and reschedules itself every 1000 ms
     * only while the service reports playing, so polling stops by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position; the text falls back to
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", dropping empty parts and their commas, then appends
     * item.uri when hasUrl() is true. For example, title "Song", album "LP", year "1999" and no
     * artist give "Song (LP, 1999)". Without a title only item.uri is used, and the result is
     * always wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String trackName = "";

        if (item != null)
        {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistName = item.artist;

                String albumName = item.album;

                String songYear = item.year;

                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasYear = songYear != null && songYear.length() > 0;

                String temp = trackTitle;

                // The parenthesis is added only when at least one of artist, album or year is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    temp += " (";

                    if (hasArtist)
                    {
                        temp += artistName;

                        if (hasAlbum)
                        {
                            temp += ", " + albumName;
                        }

                        if (hasYear)
                        {
                            temp += ", " + songYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        temp += albumName;

                        if (hasYear)
                        {
                            temp += ", " + songYear;
                        }
                    }
                    else if (hasYear)
                    {
                        temp += songYear;
                    }

                    temp += ")";
                }

                // temp is never empty here because the title is not, so the uri always follows
                // after one space, e.g. "Song (LP, 1999) " then the uri.
                trackName = item.hasUrl() ? (temp.length() > 0 ? temp + " " : temp) + item.uri : temp;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                trackName = item.uri;
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * Records the request so the permission callback knows the sound type and track, then either
     * asks for WRITE_EXTERNAL_STORAGE (with an explanation first when the platform asks for a
     * rationale) or, when it is already granted, sets the sound straight away. Codes 1, 2 and 3
     * select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other code just clears the
     * pending state.
     */
    private void requestSoundPermission(int requestCode, int track)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonClicked)
                        {
                            switch (buttonClicked)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode equals the requestCode passed in, so the
                                    // answer reaches the matching case in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio567796.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request so a later permission
                                    // or settings result cannot replay it.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }

                );
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult, which sets the sound when
                // granted and clears the pending fields.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_REQUEST_CODE_1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_CODE_2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_CODE_3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;

            }

            // Cleared after a direct call because no callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * in milliseconds. The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and NOT_LOADED triggers expandPlaylist. Callers pass 86400000 ms,
     * one day, or 0 when track info was showing.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.action.LOAD", null, this, Audio567796_PlaylistManager.class);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567796_playlist.json");
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the track info fields from a lookup result and shows dialog 2. The pending fields are
     * cleared at once so the cancel listener and onSaveInstanceState no longer see a running
     * lookup; the UI work is posted to the main-thread handler because this method can be entered
     * from the lookup's callback.
     */
    void showTrackInfo(final AudioItem item, final AudioResult info)
    {
        pendingInfoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
					// Dismisses the progress dialog of the lookup before the info dialog opens.
					removeDialog(3);

                    String shoutcastInfo;

                    // A null result, or the one AudioResult.empty() returns, leaves just the item
                    // title and no stream statistics.
                    if (info != null && info != AudioResult.empty())
                    {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a title it follows the item title after a blank
                        // line, e.g. "Radio", empty line, "Current song".
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + eol + eol + info.getTitle() : item.title;
                        // A non-zero status shows the station as online, otherwise offline; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so values from an earlier lookup are
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

                    // onPrepareDialog reads the fields set above, so they must be assigned before
                    // this call.
                    showDialog(2);
					isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * file exists at the path the service gives for the name.
     */
    private boolean isFileInCache(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on
     * disk, the cache settings and the service's playback state. owner must be set before execute,
     * as syncCache does. The result is a Boolean that is true when some record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio567796 owner;
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean success = false;

            // Nothing is reconciled until both the playlist and the cache service are available;
            // the result is then false.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
				// The cache settings are read once per pass, so a settings change during the pass
				// applies from the next pass.
				boolean enabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // When another playlist is playing, currentTrack is AudioItem.empty(), so
                    // isCurrentTrack stays false for every item and no status is taken from the
                    // service.
                    boolean isPlaylistPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int numite = owner.playlist.size();
                    success = false;

                    for (int i = 0; i < numite; ++i)
                    {
                        // Cancellation is checked before each item, so a pass that syncCache
                        // replaced stops at the next item.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            if (owner.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                // A record marked downloaded loses the mark when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded)
                                {
                                    if (!enabled || !owner.isFileInCache(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (enabled && owner.isFileInCache(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    success = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, a queued item is queued again, but only
								// if it is downloadable and not a live stream.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentTrack))
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    success = true;
                                }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states leave it
                            // untouched.
                            if (isPlaylistPlaying && isCurrentTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    owner.audioCacheService.setStatus(url, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    success = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int numite = owner.playlist.size();
                    success = false;

                    for (int i = 0; i < numite; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (owner.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    if (!enabled || !owner.isFileInCache(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (enabled && owner.isFileInCache(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    success = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(success);
        }

        @Override
        protected void onPostExecute(Object object)
        {
            // A cancelled task leaves the list alone; otherwise the list is redrawn only when the
            // pass changed some record.
            Boolean success = (Boolean) object;

            if (!isCancelled())
            {
                if (success && owner.recyclerView != null)
                {
                    RecyclerView.Adapter rva = owner.recyclerView.getAdapter();

                    if (rva != null)
                    {
                        rva.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * SHUFFLE recolours the current icon with primaryColor; SEQUENTIAL and any other mode restore
     * the shuffle icon and tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist (shuffling it) and to the playlist inside the
     * service, updates the indicator, stores the mode under PLAYLIST_MODE for getShuffleMode and
     * shows the optional help text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String help)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when hasSameOrder reports a different order
            // from the local playlist, or there is no local playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true))
            {
                playingPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the getShuffleMode calls that follow read the
                // new value.
                prefsEditor.commit();
            }
        }

        if (help != null && help.length() > 0)
        {
            showToast(help);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are drawn with primaryColor
     * and OFF with tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            Resources res = getResources();

            switch (mode)
            {
                case OFF:
                    button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The filter set last, primaryColor with SRC_IN, is the one that takes effect.
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator and
     * stores it under REPEAT_MODE, where getRepeatMode reads it; the help text is shown only when
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String help)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (help != null && help.length() > 0)
        {
            showToast(help);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; back or touching
     * outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the request, then offers to open the system screen where the user can let this app
     * modify system settings. The result returns to onActivityResult with code 50, which goes on
     * to requestSoundPermission when canWriteSettings is then true.
     */
    private void requestWriteSettingsThenRecord(int requestCode, int track)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int buttonClicked)
                {
                    switch (buttonClicked)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }

            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int id;

        switch (soundType)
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String title)
    {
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
     * Null or empty text is ignored.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

	private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * A color of -1 means "derive from the theme": primaryColor becomes the text colour of the
     * toolbar theme, and stays as it was when the theme attribute is missing. tintColor is that
     * theme's secondary text colour, falling back to primaryColor. Play, pause, previous, next and
     * both time texts then get primaryColor, and the shuffle and repeat indicators get tintColor
     * until their update methods recolour them.
     */
    private void applyToolbarTheme(int color)
    {
        ImageView imageView;
        TextView textView;

        if (color == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                color = primaryColor;
            }
        }
        else
        {
            primaryColor = color;
        }

        tintColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

		textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

		textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Gives "audio_event": the lower-cased "Audio" plus "_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist descriptor with the manager as its current playlist and asks it to
     * expand the track resource arrays, then save the result to the JSON file. The manager answers
     * with PLAYLIST_EXPANDED or ERROR, both of which hide the refresh progress shown at the end of
     * this method.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567796_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio567796/playlist_1007913_841869_567796";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio567796_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567796_track_files);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567796_track_titles);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567796_track_descriptions);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567796_track_types);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567796_playlist.json");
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
        // cancel(true) stops the previous pass at its next item check so only the latest pass
        // redraws the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist, re-reads cache state, restores the scroll position saved by
     * savePlaybackState and then consumes any pending autoplay request. Does nothing before the
     * RecyclerView exists.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; later calls swap its playlist instead of replacing the
            // adapter.
            recyclerView.setAdapter((new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567796)));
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

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            // "listIndex" lives in the activity's own preferences, written by savePlaybackState; 0
            // is used when none was saved.
            int scroll = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scroll);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped or paused on another playlist, so
            // playback already running is not interrupted. The request is used up either way, e.g.
            // autoPlayTrack 3 with the service playing leaves playback alone and resets
            // autoPlayTrack to -1.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * On connection the cache service is given the shared cache file name and then this screen's
     * own cache file name through mergeAndDelete, and a sync runs so list rows reflect the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio567796_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheHandle = null;
        }

    };

    // Hands a newly loaded playlist to the service, keeping the playing track selected
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist playingPlaylist = audioService.getPlaylist();

            if (playingPlaylist != null)
            {
                Playlist.checkConsistency();

                if (playingPlaylist != newPlaylist)
                {
                    if (!playingPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // The stored index is kept only while it still points at the item the service
                    // reports as current. Otherwise the track is searched for, first as an item
                    // and then by its uri, and -1 means it was not found.
                    int track = playingPlaylist.getCurrentIndex();

                    if ((track == -1) || (!AudioItem.areSame(playingPlaylist.getItem(track), audioService.getCurrentItem())))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        track = -1;

                        if (currentTrack != null)
                        {
                            track = newPlaylist.indexOf(currentTrack);

                            if (track == -1)
                            {
                                track = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                    }

                    // An index of -1 from the search leaves the new playlist's own current index
                    // as it is.
                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The service's playback state is copied in, so savePlaybackState stores the real
                // state for this playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service holds no playlist, in which case the new one is set
            // without index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, keep the stored shuffle and repeat modes, hand it to the service and refresh the
     * screen; NOT_LOADED falls back to expanding; ERROR hides the refresh progress for a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist currentPlaylist;

            if ("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the
                // previous local playlist; a service without a playlist also counts as playing
                // this one.
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio567796_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
					// The modes stored in preferences win over whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist, now carrying the current modes and index, is
                    // written back through the manager.
                    savePlaylist();
                    // If the previous local playlist was the one in the service, the service is
                    // switched to the new instance even when attachPlaylistToService declined to
                    // do so.
                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying())
                    {
                        // A paused track keeps its time blinking after the reload.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (timeBlinker != null)
                            {
                                timeBlinker.start();
                            }
                        }
                    }
                }

            }
            else if ("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlaylistPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio567796_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh progress is hidden whether or not a playlist was delivered.
                hideRefreshAction();
            }
            else if ("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                    }
                }
            }
        }

    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. Before the menu
     * exists, progressStarted records the request so onCreateOptionsMenu can start it later.
     */
    void showRefreshAction()
    {
		boolean startProgress = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
        }

        progressStarted = startProgress;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStarted = false;
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so it is set before
     * the SAVE request is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.action.SAVE", null, this, Audio567796_PlaylistManager.class);
        intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567796_playlist.json");
        Audio567796_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state name and current index in the activity's preferences. Does nothing before the
     * layout manager exists.
     */
    void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (this.playlist != null)
                    {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    // Called when activity goes to background
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the scroll position that refreshList restores after the screen
        // returns.
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Checks that external storage is mounted, that the item exists, is not a live stream and, for
     * a ringtone, that the device has a phone, then passes the item, the playlist folder and the
     * sound type to SetRingtoneService. Each failing check shows a long toast instead.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Selects the position locally, then, when the adapter yields an item and a service reference
     * exists, gives the service this playlist and asks it to play that index. Needs recyclerView,
     * which onCreate sets.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackToPlay = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (trackToPlay != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Autoplay is turned off on the service so only this explicit request starts playback.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view makes the next refreshPlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindPending = true;
                // The play intent doubles as the bind intent; onServiceConnected then refreshes
                // the UI instead of the else branch here.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Pause is shown only while playing and while the service holds this playlist; in every other
     * case Play is shown, and exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlaylistPlaying();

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

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again on each call, and nothing happens when the layout has none. When the
     * service is not bound or holds another playlist, the controls are reset to "0:00" and
     * no_track and the list is redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // The duration and position are only read once the player is prepared; before that
                // the bar just shows 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached yet or the current
                    // title is empty or no_track, so an error or custom status is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    // A duration of -1 shows "0:00" as the total time.
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only when this playlist is the one
                        // playing; the time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter rva = recyclerView.getAdapter();

            if (rva != null)
            {
                rva.notifyDataSetChanged();
            }
        }
    }

    /**
     * On connection the UI is refreshed and, when the service holds a matching non-empty playlist,
     * its instance replaces the local one so both share index and state; an empty or missing
     * service playlist is replaced by the local one. A pending autoplay request then plays without
     * the stopped or paused check refreshList makes.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (timeBlinker != null)
                    {
                        timeBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();

                if (playingPlaylist != null && playingPlaylist.size() != 0)
                {
                    if (playlist.matches(playingPlaylist))
                    {
                        playlist = playingPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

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

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }

    };

    /**
     * True only when bound and the service playlist matches this one. Most UI updates and every
     * service broadcast are gated on it.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Enum.valueOf never returns null, so the fallback chain runs only when getPrefs returns null:
     * the local playlist, then the service, then OFF. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode with key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reacts to the audio service's local broadcasts, but only while the service holds this
     * playlist; everything else is ignored before any extra is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
                intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows Pause straight away and resets the progress, so the controls
                    // respond before playback begins.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }

                        break;

                    // Stopped resets progress and buttons and blanks the title, unless the title
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;

                }

                // Every state change redraws the list so row state follows playback.
                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
            else if ("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra moves the bar to 0.
                    int position = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped, a title other than no_track is
                // blanked rather than shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");

                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }

    }

    /**
     * Skipped until the time view is resolved; otherwise the blink stops and the text is left
     * visible, not hidden mid-blink.
     */
    void stopTimeBlink()
    {
        if (timeBlinker != null && currentTimeView != null)
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands this playlist to the service and starts its current index, or 0 when there is no
     * playlist; Pause and Stop forward to the service. Previous and Next go to the service only
     * when it plays this playlist, otherwise they move the local selection and redraw the list.
     * Shuffle toggles and Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int vid = view.getId();

        if (vid == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (vid == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (vid == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }

            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter rva = recyclerView.getAdapter();

                if (rva != null)
                {
                    rva.notifyDataSetChanged();
                }

            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (vid == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (vid == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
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
        }
    }

    @Override
    public void onItemClick(int track)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (track < 0)
        {
            return;
        }

        playTrackAt(track);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id picks the action and the item id carries the playlist position, and
     * onContextItemSelected decodes both. Groups: 6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 11 download and play.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a device with phone capability, as setAsSound does.
            if (ringtoneMenuEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position and the group id the action, as set up by
     * onCreateItemContextMenu; an id of -1 and unknown groups go to the superclass. Group 4
     * shares, 6 looks up track info, 1 to 3 set sounds, 12 queues a download, 11 downloads then
     * plays, 13 cancels and 19 deletes a download, 14 and 15 play, 16 pauses, 17 stops and 18
     * rewinds the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem itemToShare = playlist.getItem(position);

                        if (itemToShare != null)
                        {
                            String trackName = buildNowPlayingText(itemToShare);

                            // Falls back to the app name when the built text is empty.
                            if (trackName.length() == 0)
                            {
                                String appName = AppIdentity.getAppName(this, themeColor);
                                trackName = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem trackInfoItem = playlist.getItem(position);

                    if (trackInfoItem != null)
                    {
                        trackInfoItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // dialog 3 starts the lookup from pendingInfoItem.
                        pendingInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }

                break;

            case 1:
                if (ringtoneMenuEnabled)
                {
                    // Write-settings access is secured first; requestSoundPermission then handles
                    // storage access.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(PERMISSION_REQUEST_CODE_1, position);
                        break;
                    }
                    else
                    {
                        requestWriteSettingsThenRecord(PERMISSION_REQUEST_CODE_1, position);
                        break;
                    }
                }

                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(PERMISSION_REQUEST_CODE_2, position);
                        break;
                    }
                    else
                    {
                        requestWriteSettingsThenRecord(PERMISSION_REQUEST_CODE_2, position);
                        break;
                    }
                }

                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(PERMISSION_REQUEST_CODE_3, position);
                        break;
                    }
                    else
                    {
                        requestWriteSettingsThenRecord(PERMISSION_REQUEST_CODE_3, position);
                        break;
                    }
                }

                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem itemToDownload = playlist.getItem(position);

                    // Only downloadable items that are not live streams are queued; with the cache
                    // service unbound the request goes through a DOWNLOAD intent with autoplay
                    // off.
                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(itemToDownload.uri);
                            break;
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", itemToDownload.uri);
                            downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                }

                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem itemToDownload = playlist.getItem(position);

                    if (itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                    {
                        // Distinct request codes from IdGenerator.next() keep the PendingIntents
                        // apart, since PendingIntents with equal intents and the same request code
                        // are treated as one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = itemToDownload.title;

                        Intent launchIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null, this, AudioService.class);
                        launchIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", position);
                        launchIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            launchIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        launchIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX", Audio567796_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            launchIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", title);
                        }

                        // The play intent carries a PendingIntent that reloads the playlist JSON,
                        // so the service can rebuild the list when the download finishes.
                        Intent loadIntent = Audio567796_PlaylistManager.buildLoadIntent(this, "Audio567796_playlist.json");
                        launchIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, launchIntent, 0);

                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound the download is requested directly
                                // with the autoplay intent; otherwise the same request is sent as
                                // a DOWNLOAD intent with AUTOPLAY true.
                                audioCacheService.download(itemToDownload.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", itemToDownload.uri);
                                downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }

                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem itemToDownload = playlist.getItem(position);

                    if (itemToDownload != null)
                    {
                        audioCacheService.cancelDownload(itemToDownload.uri);
                        break;
                    }
                }

                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem itemToDownload = playlist.getItem(position);

                    if (itemToDownload != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(itemToDownload.uri);
                            break;
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", itemToDownload.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                }

                break;

            case 14:
            case 15:
                playTrackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only on the row that is the current track of the playing
                    // playlist; other rows do nothing.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean success = false;

                    // The current playing row seeks to 0 and its stored progress is reset; any
                    // other row only has its stored progress reset, which needs the cache service.
                    // The list is redrawn when something was changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        success = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        success = true;
                    }

                    if (success)
                    {
                        RecyclerView.Adapter rva = recyclerView.getAdapter();

                        if (rva != null)
                        {
                            rva.notifyDataSetChanged();
                        }

                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_1:
                // The track index comes from pendingTrackIndex, recorded before the request was
                // made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_REQUEST_CODE_2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_CODE_3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the answer, including for codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Called when user comes back to activity
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are re-read: an EXPANDED status expands again, a SAVED status
        // reloads the file with a one-day age limit, and other statuses leave the playlist as it
        // is.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio567796_PlaylistManager.readStatus(Audio567796.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first is still connecting; the START action
        // only binds and does not request playback.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // TRACK_CHANGED is part of the filter, though AudioServiceReceiver has no branch for it.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.rashed_almajid2.Audio567796.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Resets or fills the controls for whatever is known before the service connection
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not saving or expanding at that moment.
        if (playlistExpandable && !Audio567796_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound.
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
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its result is not applied to a finished activity.
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_MANAGE_WRITE_SETTINGS:
                // Access is re-checked with canWriteSettings rather than read from resultCode;
                // when granted, a recorded sound request goes on to the storage permission step,
                // otherwise it is cleared.
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M the permission is granted at install, so the check passes there.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            return android.provider.Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone()
    {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * rgbColor -1 leaves the control bar background unchanged; swatchColor -1 makes
     * applyToolbarTheme derive the colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int swatchColor)
    {
        if (rgbColor != -1)
        {
            toolbarColor = rgbColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Sets up views and click targets, restores saved state, reads the autoplay request and then
     * obtains the playlist: built at once from resource arrays when it is not expandable,
     * requested from the playlist manager when it is, or left to the manager's pending broadcast
     * when a load or expansion is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must precede onStart, which registers the receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio567796_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(ViewStub.NO_ID);
            View controls = controlStub.inflate();

            if (controls == null)
            {
                controlStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppIdentity.getDefaultId(this);
        }

        boolean wasInfoShowing;

        // Restore the state
        if (savedInstanceState != null)
        {
            wasInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running at save time counts as showing info, so the playlist below
			// is loaded with a max age of 0.
			wasInfoShowing = wasInfoShowing || (pendingInfoItem != null);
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
				// The saved title is shown before the service connects.
				setTrackTitle(statusText);
			}

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            wasInfoShowing = false;
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // -1 means no autoplay request; refreshList or onServiceConnected consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio567796_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle, the resource arrays decide: a non-expandable list is built
            // here and shown right away, while an expandable one is loaded through the manager and
            // the refresh item is enabled.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio567796_track_types, R.array.Audio567796_track_files);

            if (!playlistExpandable)
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio567796/playlist_1007913_841869_567796";
                expander = expander.fromResources(this, R.array.Audio567796_track_files, R.array.Audio567796_track_titles, R.array.Audio567796_track_descriptions, R.array.Audio567796_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
            else
            {
				needRefreshAction = true;
                loadPlaylist(showingTrackInfo || wasInfoShowing ? 0L : 86400000L);
            }
        }
        else
        {
            // While the manager is busy its broadcast will deliver the playlist; on a fresh start
            // only the expandable flag and the refresh item are set, and a running expansion shows
            // the progress.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio567796_track_types, R.array.Audio567796_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio567796_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager displayManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = displayManager.getDefaultDisplay();

        if (display != null)
        {
            // Rotation at creation time, read from the default display.
            displayRotation = display.getRotation();
        }

        // Colours are first derived from the theme; onToolbarSwatchReady may apply a swatch later.
        applyToolbarTheme(-1);
    }

    /**
     * Restore saved instance state
     */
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
        // Marks that the instance is being kept through a configuration change; onPause clears the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save UI state changes to the savedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The item of a running lookup is saved so onCreate can restart loading with a max age of
        // 0.
        if (pendingInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Id 2 is the track info dialog, whose OK and cancel both clear showingTrackInfo; id 3 is the
     * indeterminate progress dialog of a lookup, whose cancel stops the task and clears the
     * pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id)
        {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Each section of the info dialog (artist, album, year, stream statistics, description)
        // shows its heading, divider line and text when its field is non-empty and hides all three
        // otherwise.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog has laid out the new
                            // text.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the lookup. A live stream fetches stream statistics unless item.uri
            // equals lastBadHtml, which shows an empty result at once. Assets are read from the
            // app's assets, and anything else from its URL. pendingInfoTask always holds the
            // running task so that cancel can stop it.
            final AudioItem item = pendingInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        // Kept in the field so onSaveInstanceState still records the running
                        // lookup.
                        pendingInfoItem = item;
                        Downloads shoutcastTask = new Downloads(new Audio567796DownloadResultCallback(this, item));
                        pendingInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, AudioResult.empty());
                    return;
                }

                pendingInfoItem = item;
                LoadListener infoListener = new Audio567796TrackInfoLoadListener(this, item);

                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                    pendingInfoTask = assetTask;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset name, e.g. folder "audio"
                        // and uri "a.mp3" open "audio/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the lookup is abandoned and the track
                        // info is shown from the item alone.
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio567796ShowTrackInfoRunnable(this, item));
                        }
                    }

                    return;
                }

                FileMetadataTask urlTask = new FileMetadataTask(infoListener);
                pendingInfoTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }

            // Without an item the error runnable is posted instead.
            if (handler != null)
            {
                handler.post(new Audio567796TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean success = true;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon when enabled and removed
        // otherwise.
        if (shareActionEnabled)
		{
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; progress requested before the
		// menu existed starts now.
		if (needRefreshAction)
		{
            refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStarted)
			{
				showRefreshAction();
			}
        }
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, success);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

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
                int checkedId = R.id.repeat_mode_off;

                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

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
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the playlist is expanded again.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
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
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }

                break;

            case R.id.share:
                {
                    String shareText = "";

                    // Sharing prefers the service's now-playing text plus item.uri, then the local
                    // current item, and finally the app name.
                    if (audioService != null && audioService.isPrepared())
                    {
                        String nowPlaying = audioService.getNowPlayingText();

                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null && currentItem.hasUrl())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText = shareText + " ";
                            }

                            shareText = shareText + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    // With no track text the share falls back to the app name.
                    String text = shareText.length() == 0 ? getString(R.string.listening_to, AppIdentity.getAppName(this, themeColor)) : shareText;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                    handled = true;
                    break;
                }

            // The shuffle entries set the mode but report not handled, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio567796_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

}
