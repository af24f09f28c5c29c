/*
 * Activity that shows one playlist built from resource arrays, keeps it in step with a bound
 * AudioService and AudioCacheService, and offers per-track actions such as sharing, caching and
 * setting system sounds. The playlist arrives through Audio567804_PlaylistManager: loadPlaylist or
 * expandPlaylist start the manager, and PlaylistManagerReceiver installs what the manager hands
 * over through a static accessor, merging it with the service's playlist. onStart binds both
 * services and registers three local receivers, and onStop releases all of them, so every service
 * and broadcast callback runs between those two calls. A track-info lookup runs through dialog 3,
 * whose preparation starts a task that ends by opening dialog 2, and the dialog fields survive
 * recreation through onSaveInstanceState and onCreate.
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

import com.lorrerel.rashed_almajid2.AudioService.PlaybackState;
import com.lorrerel.rashed_almajid2.CacheItem.CacheState;
import com.lorrerel.rashed_almajid2.Playlist.AdvanceReason;
import com.lorrerel.rashed_almajid2.Playlist.LoadMode;
import com.lorrerel.rashed_almajid2.Playlist.RepeatMode;
import com.lorrerel.rashed_almajid2.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one audio playlist. It shows the tracks, drives AudioService through intents, and
 * keeps the list in step with the service's playlist and the playlist manager's broadcasts.
 */
public class Audio567804 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
	/**
	 * Managed dialog ids, shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 * 2 is the track-info dialog that displays the trackInfo fields. 3 is the indeterminate
	 * progress dialog, and preparing it starts the lookup. The normal hand-over when a lookup ends
	 * is removeDialog(3) followed by showDialog(2).
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	/**
	 * Request codes for the storage permission request, one per sound type.
	 * requestStoragePermission and onRequestPermissionsResult map each one back to a
	 * RingtoneManager type. REQUEST_CODE_WRITE_SETTINGS goes to startActivityForResult instead,
	 * and onActivityResult uses it to recognise the return from the system write-settings screen.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and reads the playlist
	 * index from the item id, so two entries for the same track differ only in their group. Groups
	 * 11 to 19 are handled there as bare literals with no constants here.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Last text passed to setTrackTitle. Several paths compare it with the no_track string before
	 * replacing the title, and refreshPlayerUi treats null as no title set yet. It is saved as
	 * StatusText, and onCreate shows it again after recreation.
	 */
	private String statusText;
	
	/**
	 * True while dialog 2 is meant to be up. The lookup paths set it just before showDialog, the
	 * dialog's OK and cancel handlers clear it, and onPrepareDialog fills the views only while it
	 * is set. It is saved as ShowingTrackInfo, and in onCreate it makes loadPlaylist ask for a
	 * maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState reads it from the
	 * view while the dialog is up, onPrepareDialog reapplies it to the description, and
	 * showTrackInfo sets it to 0 so that a new item starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Root view inflated by onCreateDialog for dialog 2. It is kept so onPrepareDialog and
	 * onSaveInstanceState can find the title, section and scroll views inside it.
	 */
	private View trackInfoView;
	/**
	 * Texts shown in dialog 2, one section each. onPrepareDialog hides the heading, divider and
	 * text of any section whose value is null or empty, so an empty string here removes the whole
	 * section. setTrackInfoFields or the metadata listener writes them, and the instance state
	 * carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. onContextItemSelected sets it before showDialog, and
	 * onPrepareDialog reads it to choose the lookup. onSaveInstanceState stores it as
	 * GettingTrackInfo so a recreated activity knows a lookup was running. showTrackInfo, a cancel
	 * of dialog 3 and onDestroy set it back to null.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task that is currently running, if any. It is kept so that a cancel of dialog 3 or
	 * onDestroy can call cancel(true) on it, and showTrackInfo drops the reference once a result
	 * arrives.
	 */
	AudioInfoTask pendingTask;
	/**
	 * Streams with this URI skip the station lookup. It is kept across recreation under the key
	 * LastBad7Html.
	 */
	volatile String lastError;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
	 * It selects manager loading in onCreate, the reload in onRestart and the save in onStop. It
	 * is saved as PlaylistIsExpandable because onCreate does not recompute it after recreation
	 * while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both a playlist and the service are present. onCreate sets it
	 * to false, and refreshPlaylistView and onServiceConnected clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Refresh entry of the options menu. Expanding its action view shows the busy spinner and
	 * collapsing it ends the spinner. It is null until onCreateOptionsMenu runs, or when the menu
	 * has no refresh entry, and the spinner calls then only record state.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Spinner request made while refreshMenuItem was still null. onCreateOptionsMenu replays it
	 * and stopRefreshAction clears it. It is saved as StartProgressWhenActionReady so a running
	 * spinner survives recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh entry. It is set only for expandable playlists
	 * and saved as NeedRefreshAction.
	 */
	private boolean needRefreshAction;
	/**
	 * Playlist the list shows. PlaylistManagerReceiver replaces it with the manager's handover,
	 * and onCreate with a directly built list. onServiceConnected replaces it with the service's
	 * own object when the two match, and after that swap the activity and the service share one
	 * instance.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	/**
	 * Seek bar of the music controls. refreshPlayerUi looks it up on every call and onStop sets it
	 * to null, so the receiver skips its seek bar updates until the next refresh.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Shared toast for showToast. It is created once and only its text is replaced on each call,
	 * so consecutive mode messages reuse one Toast object.
	 */
	private Toast toast = null;
	/**
	 * Default tints, replaced by applyThemeColors at the end of onCreate.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Background color last taken from the toolbar swatch and applied to the controls bar.
	 */
	private int toolbarColor;
	/**
	 * Bound AudioService, set in onServiceConnected and set to null in onDestroy. Clicks, menus
	 * and broadcasts can arrive before the connection completes, so every use is guarded by a null
	 * check or by isPlayingCurrentPlaylist.
	 */
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
	 * as a bind is requested. onStart binds only when both are false, and onStop resets both after
	 * unbinding an established connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the per-track actions and the toolbar share icon. All start true and nothing in
	 * this class changes them, so every entry is offered unless another condition, such as missing
	 * phone service, removes it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * Blink phase of the current-time view. The blink runnable flips it on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Handler created with the activity. showTrackInfo and onPrepareDialog post to it, so the
	 * dialog changes run after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays -1 when no display is available.
	 */
	private int rotation = -1;
	/**
	 * Bound AudioCacheService, set by cacheConnection. CacheRefreshTask, cacheFileExists and the
	 * download, reset and delete menu actions use it directly. Several of those actions fall back
	 * to service intents when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Latest cache pass. refreshPlaylistView and the cache connection each start a new one, and
	 * onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * -1 means no requested track. It is set from the AutoPlayTrack intent extra.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Local broadcast receivers. Each is non-null only between its registration in onStart and its
	 * removal in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Value passed to AppIdentity.getAppName for the share fallback text. It is -1 until onCreate
	 * resolves it with AppIdentity.getDefaultId.
	 */
	int accentColor = -1;

	private static boolean enabledByDefault = true;
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * -1 in both means no sound request is in progress.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Toggles the current time view to make it blink while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Each tick flips the visibility, so the time shows on one tick and hides on the next.
		// stopBlinking leaves it visible.
		@Override
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// blinkVisible starts false, so the first tick hides the time and the second shows
				// it, with one change per tick.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtype) {
		int id = R.string.ringtone;
		switch(ringtype) {
	    case RingtoneManager.TYPE_ALARM:
	    	id = R.string.alarm_sound;
	    	break;
	    case RingtoneManager.TYPE_NOTIFICATION:
	    	id = R.string.notification_sound;
	    	break;
	    case RingtoneManager.TYPE_RINGTONE:
	    	id = R.string.ringtone;
	    	break;
	    default:
	    	throw new IllegalArgumentException("Invalid type: " + ringtype);
		}
		return getString(id);
	}
	
	/**
	 * Sets the track at index id as the given sound type through SetRingtoneService. It is refused
	 * with a toast when external storage is not mounted, when there is no playlist or no item at
	 * id, when the item is a live stream, or when a ringtone is asked for on a device without
	 * phone service.
	 */
	private void setRingtoneFromItem(int id, int ringtype) {
		String state = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			final String errorMsg;
			// The playlist is read once into a local, so the index check, the item and the folder
			// sent to the service all come from one playlist object.
			final Playlist currentPlaylist = playlist;
			AudioItem item = null;
			if(currentPlaylist != null) {
				// An index that isValidIndex rejects leaves item null and ends in the
				// could-not-get-item toast, not an exception.
				if(currentPlaylist.isValidIndex(id)) {
					item = currentPlaylist.getItem(id);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						errorMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtype));
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					} else if(!hasPhoneService() && ringtype == RingtoneManager.TYPE_RINGTONE) {
						// Only ringtones need phone service. Notification and alarm sounds may
						// still be set on a device without it.
						errorMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist folder and the sound type
						// and does the work itself. Its RINGTONE_SET and ERROR broadcasts are the
						// actions SetRingtoneReceiver is registered for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", ringtype);
						startService(intent);
					}
				} else {
					errorMsg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
			} else {
				errorMsg = getString(R.string.error_no_playlist);
				Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
			}
		} else {
			final String errorMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtype));
			Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Both button callbacks share onClick, which tells the buttons apart by which.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel
	) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}
	
	/**
	 * Stores the request so onActivityResult can continue with the storage step after the user
	 * returns from the system write-settings screen. A negative answer or a cancel clears it.
	 */
	private void requestSettingsPermission(int requestCode, int id) {
		// Stored before the dialog opens, so the choice survives the trip to the system screen.
		// These fields are not part of the saved instance state, so if the activity is recreated
		// meanwhile, onActivityResult finds both at -1 and continues nothing.
		pendingRequestCode = requestCode;
		pendingTrackIndex = id;
		final String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The package: URI opens the write-settings page for this app only.
					final String packageUri = "package:" + getPackageName();
					Intent intent = new Intent(
							android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
							Uri.parse(packageUri)
					);
					// The return arrives in onActivityResult under REQUEST_CODE_WRITE_SETTINGS,
					// with the pending code and track index still set.
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, onClick, onCancel);
	}

	/**
	 * Setting a ringtone, notification or alarm sound needs permission to write external storage.
	 * If it is already granted, the sound is set at once and the pending request is cleared.
	 * Otherwise the answer arrives in onRequestPermissionsResult under requestCode.
	 */
	private void requestStoragePermission(int requestCode, int id) {
		// Set first, so both the rationale dialog's positive button and onRequestPermissionsResult
		// can find the sound type and track. The granted branch below uses the arguments directly
		// and then clears these fields.
		pendingRequestCode = requestCode;
		pendingTrackIndex = id;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

		if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog is shown first. The system prompt
			// follows only the positive button.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				final String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// This uses the stored pendingRequestCode, so
							// onRequestPermissionsResult knows which sound type to set.
							ActivityCompat.requestPermissions(Audio567804.this, new String[] {permission}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, onClick, onCancel);
			} else {
				// No rationale is needed, so the system prompt opens at once with the caller's
				// code, and its answer arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
			}
		} else {
			// An unknown request code sets nothing, but the pending state is still cleared.
			switch(requestCode) {
			case REQUEST_CODE_RINGTONE:
				setRingtoneFromItem(id, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION:
				setRingtoneFromItem(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM:
				setRingtoneFromItem(id, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * PlaylistManagerReceiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before playlist is replaced below, so it compares the service's
				// list with the list this activity showed before the load. No service means no
				// match. A bound service that holds no playlist yet counts as a match, so it is
				// given the loaded one.
				boolean playlistMatch = true;
				if(audioService == null) {
					playlistMatch = false;
				} else {
					Playlist svcPlaylist = audioService.getPlaylist();
					if(svcPlaylist != null) {
						if(!svcPlaylist.matches(playlist)) {
							playlistMatch = false;
						}
					}
				}
				
				// The modes are read before the loaded playlist is installed. The stored shuffle
				// and repeat choices therefore override whatever the loaded file held.
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager hands the playlist over through a static accessor. Null means
				// nothing usable arrived, and the UI is left as it was.
				Playlist viaSer = Audio567804_PlaylistManager.getSharedPlaylist();
				if(viaSer != null) {
					playlist = viaSer;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// mergeIntoPlaylist copies the service's current track and player state into
					// the new list when the service holds a matching playlist. It also hands the
					// list to a service that holds none. A service with a non-matching list keeps
					// its own.
					mergeIntoPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The merged playlist and its modes are written back under the same file name
					// that loadPlaylist reads.
					savePlaylist();
					// playlistMatch can be true only when audioService was non-null above, so this
					// dereference is guarded.
					if(playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					// Only this branch redraws the controls. The PLAYLIST_EXPANDED branch below
					// updates the list and the indicators but leaves the controls as they were.
					refreshPlayerUi();
					// The pause blink starts only when the service is bound, is playing this
					// playlist, and is paused.
					if (!((audioService == null) || !isPlayingCurrentPlaylist() || (audioService.getState() != PlaybackState.Paused))) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same match test, mode override and merge as PLAYLIST_LOADED. There is no
				// savePlaylist call here, because expandPlaylist already asked the manager to save
				// after expanding.
				boolean playlistMatch = true;
				if(audioService == null) {
					playlistMatch = false;
				} else {
					Playlist svcPlaylist = audioService.getPlaylist();
					if(svcPlaylist != null) {
						if(!svcPlaylist.matches(playlist)) {
							playlistMatch = false;
						}
					}
				}
				
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist viaSer = Audio567804_PlaylistManager.getSharedPlaylist();
				if(viaSer != null) {
					playlist = viaSer;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					mergeIntoPlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(playlistMatch) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// The refresh spinner stops whether or not an expanded playlist was available.
				stopRefreshAction();
			} else if("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as the name of a PlaylistStatus constant.
				final String status = intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws for a status name that PlaylistStatus does not declare. Only
					// ERROR_EXPANDING changes the UI.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}

	}
	
	/**
	 * SetRingtoneReceiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * AudioCacheServiceReceiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
	
	/**
	 * Answered by a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.action.LOAD", null, Audio567804.this, Audio567804_PlaylistManager.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567804_playlist.json");
		// Maximum age of a stored playlist in milliseconds. onCreate passes 86,400,000, or 0 when
		// track info was showing, and onRestart passes 86,400,000.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Fills the dialog 2 fields for a live stream from its AudioResult. The title gains the stream
	 * title, and the station field gets five lines of status, listener counts and bitrate.
	 */
	private void setTrackInfoFields(AudioItem item, AudioResult result) {
		// AudioResult.empty() is compared by reference. Only that instance or null gives the plain
		// title with no station block.
		if(result == null || result == AudioResult.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			// The platform line separator joins the title parts and every line of the station
			// block.
			final String newLine = System.getProperty("line.separator");
			if(result.getTitle().length() > 0) {
				// Example: item title "Radio" and stream title "Song" give "Radio", two line
				// separators, then "Song".
				trackInfoTitle = item.title + newLine + newLine + result.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any nonzero status counts as online.
			String statusText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			// current_listeners takes two values, current and unique listeners, while the peak,
			// max and bitrate strings take one each.
			String currentListenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
			String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
			String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);
			
			// Five lines in order: status, current listeners, peak, maximum and bitrate. The
			// separator goes between them with none after the last.
			trackInfoShoutcast = new StringBuilder()
				.append(statusText)
				.append(newLine)
				.append(currentListenersText)
				.append(newLine)
				.append(peakListenersText)
				.append(newLine)
				.append(maxListenersText)
				.append(newLine)
				.append(bitrateText)
				.toString(); 
		}

		// Cleared here. Only the file metadata path fills artist, album and year.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Ends a stream lookup. The result, or AudioResult.empty() when the stream was skipped, is
	 * turned into the dialog fields on the handler, and dialog 3 gives way to dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final AudioResult result) {
		// Cleared first, so onSaveInstanceState no longer stores the item and a recreated activity
		// does not fetch it again.
		pendingTask = null;
		pendingItem = null;
		
		if(handler != null) {
			// Posted to the handler, so the dialog changes run from its message queue after the
			// current callback returns.
			final Runnable action = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					setTrackInfoFields(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			};
			handler.post(action);
		}
	}

	/**
	 * Ends the busy spinner by collapsing the refresh action view. progressPending is cleared as
	 * well, so a menu created afterwards does not start the spinner again.
	 */
	private void stopRefreshAction() {
		if(refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * When the menu does not exist yet, the request is kept in progressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	void updateRefreshAction() {
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager. The PLAYLIST_EXPANDED
	 * broadcast installs the result, and that broadcast or an ERROR_EXPANDING status stops the
	 * spinner started at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567804_PlaylistManager.class);
		// Unlike the direct build in onCreate, no fromResources call is made here, so the tracks
		// reach the manager only as the resource ids added to the intent below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id string as in onCreate's direct build, so both paths produce playlists carrying
		// one id.
		expander.id = "Audio567804/playlist_1007913_841869_567804";
		expander.loadMode = LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = Audio567804.this.getClass().getName();
		// The built playlist is placed in the manager before the EXPAND intent starts it. The
		// track arrays travel by resource id.
		Audio567804_PlaylistManager.setSharedPlaylist(expander.build());

		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID", R.array.Audio567804_track_files);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio567804_track_titles);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio567804_track_descriptions);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio567804_track_types);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567804_playlist.json");
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast arrives.
		updateRefreshAction();
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		
		// Below Android M this always reports true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Preference file for REPEAT_MODE and PLAYLIST_MODE. It is separate from getPreferences, which
	 * holds listIndex, playerState and currentTrack.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode in every place it is held: the service, the local playlist, the
	 * indicator and the REPEAT_MODE preference, which getRepeatMode reads before anything else. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatModeWithMessage(RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		
		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before the toast and
				// before any later getRepeatMode call.
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences prefs = getPrefs();
		
		if(prefs != null) {
			// With preferences present, the stored name (default OFF) always yields a mode, so the
			// playlist and service fallbacks run only without preferences. A stored name that the
			// enum does not declare makes valueOf throw.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Applies a shuffle mode to the local and the service playlist, the indicator and the
	 * PLAYLIST_MODE preference. Example: when onServiceConnected has made both fields point to one
	 * Playlist, the local shuffle already reorders the service's list, hasSameOrder then holds,
	 * and no second shuffle runs.
	 */
	private void setShuffleModeWithMessage(ShuffleMode mode, String message) {
		Playlist svcPlaylist = null;

		if(playlist != null) {
			playlist.shuffleMode = mode;
			// Only switching to SHUFFLE reorders the list. Switching back to SEQUENTIAL only sets
			// the mode here.
			if(mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if(audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		
		if(svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the local one. When
			// the orders already agree, a second shuffle would make them disagree.
			if(mode == ShuffleMode.SHUFFLE) {
				boolean match = false;
				if(playlist != null) {
					match = svcPlaylist.hasSameOrder(playlist);
				}
				if(!match) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = null;
		final SharedPreferences prefs = getPrefs();
		
		if(prefs != null) {
			// Same rule as getRepeatMode, with SEQUENTIAL as the default.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Shows message in the shared toast. Null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				// Created once with empty text. Later calls only change the text and show it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Builds the share text. Example: title "Song", album "Live" and year "1999" give "Song (Live,
	 * 1999)"; a remote item then gets a space and its URI. With no title only the URI is used, and
	 * with neither the suffix is empty.
	 */
	private String describeTrack(AudioItem item) {
		String descriptionSuffix = "";
		
		if(item != null && item.title != null && item.title.length() > 0) {
			final String album = item.album;
			final String artist = item.artist;
			final String year = item.year;
			final boolean hasAlbum = (album != null && album.length() > 0);
			final boolean hasArtist = (artist != null && artist.length() > 0);
			final boolean hasYear = (year != null && year.length() > 0);
			descriptionSuffix = item.title;
			// Example: no album, artist "A" and year "2001" give "Song (A, 2001)". A year alone
			// gives "Song (2001)", and none of the three gives just "Song".
			if(hasAlbum || hasArtist || hasYear) {
				descriptionSuffix += " (";
				if(hasAlbum) {
					descriptionSuffix += album;
					if(hasArtist) {
						descriptionSuffix += ", " + artist;
					}
					if(hasYear) {
						descriptionSuffix += ", " + year;
					}
				} else if(hasArtist) {
					descriptionSuffix += artist;
					if(hasYear) {
						descriptionSuffix += ", " + year;
					}
				} else if(hasYear) {
					descriptionSuffix += year;
				}
				descriptionSuffix += ")";
			}
			// An item for which hasUrl is false gets no URI after its title.
			if(item.hasUrl()) {
				if(descriptionSuffix.length() > 0) {
					descriptionSuffix += " ";
				}
				descriptionSuffix += item.uri;
			}
		} else if(item != null && item.uri != null && item.uri.length() > 0) {
			descriptionSuffix = item.uri;
		}
		
		return getString(R.string.listening_to, descriptionSuffix);
	}

	/**
	 * statusText is updated even when the view is missing, so the comparisons with the no-track
	 * text and the saved state still see the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looked up lazily and cached. onStop clears titleView and seekBar but not this view, so it
	 * stays cached for the life of the activity.
	 */
	private void setTimeCurrent(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTimeTotal(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Builds the controls, restores the saved dialog and refresh state, then starts the playlist.
	 * It goes through the manager when the playlist is expandable and is otherwise built directly
	 * from the resource arrays. The services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Local broadcast manager that onStart and onStop use to register and unregister the three
		// receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio567804_activity_title);

		// NO_ID keeps the id that the music_controls layout gives its own root.
		// onToolbarSwatchReady looks it up by R.id.music_controls.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if(controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are found once and cached. updatePlayPauseButtons repeats the same lazy lookup
		// for play and pause.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler, because it is configured here without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the accent color as not yet resolved.
		if(accentColor == -1) {
			accentColor = AppIdentity.getDefaultId(this);
		}
		
		boolean savedShowInfo = false;
		// Restores the track-info dialog state and the refresh flags. The keys must match those
		// written in onSaveInstanceState.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			savedShowInfo = showingTrackInfo;
			lastError = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info lookup that was still running counts as showing the info, which forces
			// maxAge to 0 below.
			if(pendingItem != null) {
				savedShowInfo = true;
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
			
			// These three flags restore the spinner and the refresh entry, so a recreated activity
			// keeps showing an expansion that is still running.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		if(intent != null) {
			// Track requested by the launching intent, or -1 for none. refreshPlaylistView or
			// onServiceConnected plays it once a playlist and the service are both present,
			// whichever sees both first.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// While the playlist manager is running, its result arrives by broadcast, so nothing is
		// loaded here. The expandable flag is recomputed only on a fresh start; after recreation
		// the saved value stands.
		if(Audio567804_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null) {
				// Judged from the track type and file arrays. The same result decides whether the
				// refresh entry is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio567804_track_types, R.array.Audio567804_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner. A plain load in progress does not.
			if(Audio567804_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio567804_track_types, R.array.Audio567804_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Maximum age of the stored playlist: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is 0
				// when track info was showing.
				long maxAge = 24 * 60 * 60 * 1000L;
				if(showingTrackInfo || savedShowInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot be expanded is built directly from the resource arrays,
				// with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio567804/playlist_1007913_841869_567804";
				expander = expander.fromResources(this, R.array.Audio567804_track_files, R.array.Audio567804_track_titles, R.array.Audio567804_track_descriptions, R.array.Audio567804_track_types);
				expander.loadMode = LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = Audio567804.this.getClass().getName();
				// Built at once, so refreshPlaylistView can show the tracks before any service is
				// bound, and no manager broadcast is expected for this list.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The ad goes into contentAdLayout. onDelayedAdLoad loads into the same layout again.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		// onToolbarSwatchReady repeats the call with the palette color when one is found.
		applyThemeColors(-1);
	}

	/**
	 * Row tap. Negative ids are ignored, and any other id goes to playTrack, which checks the
	 * adapter for an item itself.
	 */
	@Override
	public final void onItemClick(int itemId) {
		if(itemId >= 0) {
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Builds the per-track menu. Every entry's item id is the playlist index, which
	 * onContextItemSelected reads back with getItemId, and its group id picks the action.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		// An index outside the playlist leaves the menu empty, with no header.
		if(playlist != null && playlist.isValidIndex(itemId)) {
			final AudioItem item = playlist.getItem(itemId);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only with phone service, matching the refusal in
			// setRingtoneFromItem.
			if(ringtoneEnabled && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(MENU_GROUP_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE rules out
		// setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Runs the chosen per-track action, using the item id as the playlist index. An id of -1 and
	 * any group not listed go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		if(itemId != -1) {
			switch(item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO:
				if(playlist != null) {
					AudioItem infoItem = playlist.getItem(itemId);
					if(infoItem != null) {
						infoItem.type.isLiveStream();
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// dialog 3 reads it to choose and start the lookup.
						pendingItem = infoItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if(ringtoneEnabled) {
					// From Android M, changing system sounds first needs write-settings access.
					// Only after that is storage permission requested.
					if(canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_RINGTONE, itemId);
					} else {
						requestSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
					}
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_NOTIFICATION, itemId);
					} else {
						requestSettingsPermission(REQUEST_CODE_NOTIFICATION, itemId);
					}
					return true;
				}
				break;
			case MENU_GROUP_ALARM:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestStoragePermission(REQUEST_CODE_ALARM, itemId);
					} else {
						requestSettingsPermission(REQUEST_CODE_ALARM, itemId);
					}
					return true;
				}
				break;
			case MENU_GROUP_SHARE:
				if(shareEnabled) {
					String shareText = null;
					Intent intent = null;
					if(playlist != null) {
						AudioItem shareItem = playlist.getItem(itemId);
						if(shareItem != null) {
							shareText = describeTrack(shareItem);
							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
							}
							// ACTION_SEND with type text/plain lets the user pick any app that
							// accepts shared text.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Audio567804.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio567804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11:
				// download the track and play it once it is cached
				if(playlist != null) {
					AudioItem extract = playlist.getItem(itemId);
					if(extract != null && extract.isDownloadable() && !extract.type.isLiveStream()) {
						// With flags 0, PendingIntent.getService returns an existing
						// PendingIntent, old extras included, when the request code and an equal
						// intent match. Fresh codes for both PendingIntents keep each auto-play
						// request separate.
						int requestCode = IdGenerator.next();
						Playlist autoPlaylist = playlist;
						String trackTitle = extract.title;

						// The PLAY intent names the track index, player type 0, the playlist id,
						// the manager's action prefix and the title, so it describes the track
						// without relying on this activity's fields.
						Intent autoPlayIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null, Audio567804.this, AudioService.class);
						autoPlayIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", itemId);
						autoPlayIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
						if(autoPlaylist != null) {
							autoPlayIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", autoPlaylist.id);
						}
						autoPlayIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX", Audio567804_PlaylistManager.getActionPrefix());
						if(trackTitle != null && !trackTitle.isEmpty()) {
							autoPlayIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", trackTitle);
						}

						// A second PendingIntent wraps the manager's load intent for
						// Audio567804_playlist.json and travels inside the PLAY intent.
						Intent loadPlsIntent = Audio567804_PlaylistManager.createLoadIntent(Audio567804.this, "Audio567804_playlist.json");
						autoPlayIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio567804.this, IdGenerator.next(), loadPlsIntent, 0));
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(Audio567804.this, requestCode, autoPlayIntent, 0);
						
						if(autoPlayPendingIntent != null) {
							// A bound cache service takes the download directly. Otherwise the
							// cache service is started with an intent carrying the same URI and
							// auto-play intent.
							if(audioCacheService != null) {
								audioCacheService.download(extract.uri, false, true, autoPlayPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", extract.uri);
								downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(Audio567804.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				// download the track without playing it
				if(playlist != null) {
					AudioItem extract = playlist.getItem(itemId);
					if(extract != null && extract.isDownloadable() && !extract.type.isLiveStream()) {
						// A bound cache service queues the URI directly. Otherwise a DOWNLOAD
						// intent starts the service with the URI and AUTOPLAY set to false.
						if(audioCacheService != null) {
							audioCacheService.queueDownload(extract.uri);
							return true;
						} else {
							Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", extract.uri);
							downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
				}
				break;
			case 13:
				if(playlist != null && audioCacheService != null) {
					AudioItem extract = playlist.getItem(itemId);
					if(extract != null) {
						audioCacheService.getFilePath(extract.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 play the track exactly as a row tap does.
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// pause the track if it is the current one
				if(audioService != null && playlist != null) {
					// Pause acts only when the service holds this playlist and itemId is its
					// current track. Otherwise the case breaks out and still reports the item as
					// handled.
					boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if(playing) {
						// retryCount and auto-play are reset, then the pause goes out as a service
						// intent, the same way the pause button sends it.
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				// stop the track if it is the current one
				if(audioService != null && playlist != null) {
					boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if(playing) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 18:
				// rewind the track to its start
				if(audioService != null && playlist != null) {
					// trackIndex stays -1 when nothing was reset, and then the list is not
					// redrawn.
					int trackIndex = -1;
					boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if(playing) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						// seekTo(0) moves the playing track to its start, and setProgress2 resets
						// the cached position stored for its URI.
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						trackIndex = itemId;
					} else {
						// For a track that is not playing, only the cached resume position is
						// reset, and that needs the cache service.
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
							trackIndex = itemId;
						}
					}
					if(trackIndex != -1) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// delete the cached file
				if(playlist != null) {
					AudioItem extract = playlist.getItem(itemId);
					if(extract != null) {
						if(audioCacheService != null) {
							// Without a bound cache service, a DELETE intent carrying the URI
							// starts the service.
							audioCacheService.deleteCache(extract.uri);
							return true;
						} else {
							Intent downloadIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", extract.uri);
							startService(downloadIntent);
							return true;
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Cases that break out of the switch report the item as handled even when they did
		// nothing.
		return true;
	}

	/**
	 * Creates dialogs 2 and 3 the first time each is shown, and onPrepareDialog fills them on
	 * every show. removeDialog discards a managed dialog, so the next showDialog for that id
	 * creates it here again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView because onPrepareDialog and onSaveInstanceState look up its
			// children later.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps a recreated activity from showing the dialog
						// again.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
		case DIALOG_PROGRESS:
			// Indeterminate, since none of the lookups reports progress.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancel removes the dialog only while a lookup is running.
					if(pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the list menu and decides whether the share and refresh entries stay. It also
	 * records refreshMenuItem for the spinner calls.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With sharing on, the share entry is pinned to the toolbar with the share icon. Otherwise
		// it is removed from the menu.
		if(shareIconEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only when a refresh is needed. Otherwise the reference is
		// dropped, so the spinner calls do nothing.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens, since the
	 * indicator buttons can change the modes between openings.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if(shuffleMenu != null) {
				final ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				final int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleMenu.findItem(itemId);
				if(checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if(repeatMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				// OFF, and any mode not listed below, checks the off entry.
				int itemId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				default:
				}
				MenuItem checkItem = repeatMenu.findItem(itemId);
				if(checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Shows playlist in the list and restores the saved scroll position. It runs a pending
	 * auto-play once both a playlist and the service are present.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		
		if(recyclerView.getAdapter() == null) {
			// The activity serves as Context, ItemClickListener and ContextMenuCreator for the
			// adapter, so row taps and long presses come back to onItemClick and
			// onCreateItemContextMenu.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio567804));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// A cache pass runs on every refresh once the cache service is bound, so the download
		// marks match the list just installed.
		if(audioCacheService != null) {
			cacheTask = new CacheRefreshTask();
			cacheTask.execute();
		}
		
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			// This scroll position lives in the activity's own preferences, which are separate
			// from the file getPrefs opens. It is 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if(playlist != null && audioService != null) {
			if(pendingAutoPlayTrack >= 0) {
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on a different
				// playlist. A track already playing or paused here is not restarted.
				if(audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(pendingAutoPlayTrack);
				}
				// Cleared whether or not the track played, so a requested track starts at most
				// once.
				pendingAutoPlayTrack = -1;
			} else {
				// Without a pending auto-play the method returns before clearing the flag.
				if(!autoPlayPending) {
					return;
				}
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hands pls to the service and carries the service's playback position over to it. If the
	 * service playlist is not pls itself and does not match pls, the
	 * method returns early and nothing is handed over. Otherwise the service's current track is
	 * found in pls, and pls takes the service's playback state before it becomes the service's
	 * playlist, with retryCount reset to 0.
	 */
	private void mergeIntoPlaylist(Playlist pls) {
		if(audioService != null && pls != null) {
			final Playlist svcPlaylist = audioService.getPlaylist();
			if(svcPlaylist != null) {
				Playlist.checkConsistency();
				// When pls is the service's own object there is no index to copy, and only the
				// state copy and the handover below apply.
				if(svcPlaylist != pls) {
					if(!svcPlaylist.matches(pls)) {
						return;
					}
					// The service's own index is used only when the item at that index is the same
					// track the service reports as current. Otherwise the track is looked up in
					// pls, first as an item and then by URI. Example: the service plays URI x, the
					// item itself is not found in pls, but pls lists x at index 3, so curTrack
					// becomes 3.
					int curTrack = svcPlaylist.getCurrentIndex();
					if(curTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(curTrack), audioService.getCurrentItem())) {
						AudioItem svcItem = audioService.getCurrentItem();
						if(svcItem != null) {
							curTrack = pls.indexOf(svcItem);
							if(curTrack == -1) {
								curTrack = pls.indexOfUri(svcItem.uri);
							}
						} else {
							curTrack = -1;
						}
					}
					
					// An index of -1, or one out of range for pls, leaves the current index of pls
					// unchanged.
					if(pls.isValidIndex(curTrack)) {
						pls.setCurrentIndex(curTrack);
					}
				}
				// This is copied even when matches holds, so the play or pause state shown for the
				// list always agrees with the service.
				pls.playerState = audioService.getState();
			}
			// Also reached when the service holds no playlist, so a service with none always takes
			// pls.
			audioService.setPlaylist(pls);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Stores the first fully visible row and, when there is a playlist, its player state name and
	 * current index, in the activity's own preferences. refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	void savePlaylistState() {
		if(layoutManager != null) {
			// This returns -1 when no row is fully visible, and that is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The checker is static, so all instances share it.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audio567804.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio567804_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	/**
	 * Player buttons. Play, pause and stop go to the service as intents. Previous and next go to
	 * the service only while it holds this playlist; otherwise they only move the local current
	 * index.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// The local playlist is handed to the service first, so the index in the PLAY
					// intent refers to this list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// 0 when there is no playlist, otherwise the playlist's current index.
					int trackIndex = 0;
					if(playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				if(isPlayingCurrentPlaylist()) {
					// isPlayingCurrentPlaylist has already checked that audioService is non-null.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						// Without the service holding this list, the step only changes the
						// highlighted row, which notifyDataSetChanged redraws.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio567804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if(playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio567804.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if(id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
				if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleModeWithMessage(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleModeWithMessage(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch(getRepeatMode()) {
				case OFF:
					setRepeatModeWithMessage(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatModeWithMessage(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatModeWithMessage(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	/**
	 * True when the service is bound and holds a playlist that matches this one, whatever its
	 * playback state. Most service-driven UI updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True when htmlUri is non-null and differs from lastError. While lastError is null, every
	 * non-null URI differs.
	 */
	private boolean isDifferentFromLastBad(String htmlUri) {
		return htmlUri != null && !htmlUri.equals(lastError);
	}

	/**
	 * Resolves fileName through the cache service and checks for the file on disk. It is false
	 * without a bound cache service or with a null or empty name.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Stops the blink timer and leaves the time visible. Nothing changes unless both the timer and
	 * currentTimeView exist.
	 */
	void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while playing this playlist. A service playing another list
		// leaves the play button visible.
		boolean fromUser = playing && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(fromUser) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(fromUser) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		// Loads the ad again into the layout that onCreate used.
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Any running track-info lookup is cancelled before the activity goes away.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// The reference is dropped here, while the binding itself is released in onStop.
		audioService = null;

        super.onDestroy();
	}
	
	/**
	 * Handles the toolbar and overflow entries. Each handled case sets handled, and the result
	 * decides whether the base class sees the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// This entry performs no jump. It only shows the no_current_track toast.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved first, so the rebuilt list reopens at the same row.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.share: {
			String shareText = "";
			// While the service has a prepared track, the share text comes from its now-playing
			// text and current URI. Otherwise it comes from the local current item through
			// describeTrack.
			if(audioService != null && audioService.isPrepared()) {
				String songTitle = audioService.getNowPlayingText();
				// The no-track placeholder is never shared as a title.
				if(songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, songTitle);
				}
				AudioItem curItem = audioService.getCurrentItem();
				if(curItem != null && curItem.hasUrl()) {
					if(shareText.length() > 0) {
						shareText += " ";
					}
					shareText += curItem.uri;
				}
			} else if(playlist != null) {
				 // -1 means no current track, which leaves the text empty for the fallback below.
				 int currentTrack = playlist.getCurrentIndex();
				 if(currentTrack != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				 }
			}
			// Falls back to the app's share name when nothing could be said about a track.
			if(shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppIdentity.getAppName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop: {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleModeWithMessage(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleModeWithMessage(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat choices apply only with a playlist loaded. Without one they go to the base
			// class.
			if(playlist != null) {
				setRepeatModeWithMessage(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatModeWithMessage(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatModeWithMessage(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
		}
		// Items left unhandled, including both shuffle choices, also go to the base class.
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and current track each time the screen leaves the foreground,
		// and drops the retained-instance mark.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		// Dialog 3 starts the lookup for pendingItem each time it is shown. Every branch ends
		// either in a started task or in a posted action that removes this dialog again.
		case DIALOG_PROGRESS: {
			final AudioItem infoItem = pendingItem;
			if(infoItem != null) {
				// Live streams get station info from a network task. Other tracks get file
				// metadata.
				if(infoItem.type.isLiveStream()) {
					// A stream whose URI equals lastError, or has a null URI, skips the request
					// and shows only the item's own fields.
					if(isDifferentFromLastBad(infoItem.uri)) {
						pendingItem = infoItem;
						// The task is kept in pendingTask so that a cancel of dialog 3 or
						// onDestroy can stop it.
						Downloads shoutcastTask = new Downloads(new Audio567804DownloadResultCallback(this, infoItem));
						pendingTask = shoutcastTask;
						shoutcastTask.execute(new String[] {infoItem.uri});
						return;
					}
					// AudioResult.empty() makes setTrackInfoFields give the plain title with no
					// station block.
					showTrackInfo(infoItem, AudioResult.empty());
					return;
				}
				pendingItem = infoItem;
				// One listener serves both the asset task and the file task.
				LoadListener callback = new Audio567804TrackInfoLoadListener(this, infoItem);
				if(infoItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					pendingTask = assetTask;
					try {
						String assetUri = infoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3". A null or
						// empty folder opens the URI as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
						// openFd throws IOException when the asset cannot be opened. The catch
						// then shows the item's own fields without metadata.
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// No task was started, so both pending fields are cleared before the
						// fallback is posted.
						pendingTask = null;
						pendingItem = null;
						if(handler != null) {
							handler.post(new Audio567804ShowTrackInfoRunnable(this, infoItem));
						}
						return;
					}
				}
				FileMetadataTask fileTask = new FileMetadataTask(callback);
				pendingTask = fileTask;
				// Items that are not assets are read by their URI.
				fileTask.execute(new String[] {infoItem.uri});
				return;
			}
			// With no pending item there is nothing to look up, so the progress dialog is
			// dismissed at once.
			if(handler != null) {
				handler.post(new Audio567804TrackInfoErrorRunnable(this));
			}
			break;
		}
		case DIALOG_TRACK_INFO:
			// Views are filled only while showingTrackInfo is set and the inflated view exists.
			if(showingTrackInfo && trackInfoView != null) {
				final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					// A null or empty title shows the track_has_no_title string instead of a blank
					// line.
					final String title = trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle;
					titleView.setText(title);
				}
				
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section follows one rule: a non-empty value shows heading, divider and
				// text; otherwise all three are GONE, so no empty heading appears. The album,
				// year, station and description sections below repeat it.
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
				
				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				final TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				
				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				
				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
					
						// Only the description section restores the saved scroll offset, and only
						// when that section is shown.
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scroller != null) {
							// Posted so the scroll runs after the dialog has laid out its text.
							scroller.post(new Runnable() {
								
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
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
		}
	}

	/**
	 * The pending request is cleared after any result, granted or not, so a later result cannot
	 * reuse a stale track index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_CODE_NOTIFICATION: {
			// A denied or empty result sets nothing. grantResults is empty when the request is
			// interrupted.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_CODE_ALARM: {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		case REQUEST_CODE_RINGTONE: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists reload here. An expanded one is expanded again, and a saved
		// one is reloaded with a maximum age of 86,400,000 ms (24 h). Other statuses change
		// nothing.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio567804_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
			}
		}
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
	 * Marks a retained instance. onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the lookup, dialog, refresh and title state that onCreate reads back. The playlist
	 * itself is not saved here, since onCreate reloads it through the manager or rebuilds it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(pendingItem != null) {
			// Written only while a lookup runs, so onCreate reads null otherwise.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Every key written here must match the one read back in onCreate.
		outState.putString("LastBad7Html", lastError);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is up. Otherwise the last stored value
		// is kept.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services, registers the three receivers and refreshes the controls. onStop undoes
	 * each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Read on every start, so a changed player preference applies after returning to the
		// screen.
		streamMode = PodcastPreferences.getPlayerType(this);
        // The two flags keep onStart from binding again while a bind is in flight or already done.
        if(!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	
        	Intent intent = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, this, AudioService.class);
        	// Player type 0 is the same value that the play and auto-play intents send.
        	intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered at most once per start. onStop unregisters it and nulls the
		// field, so the next onStart registers it again.
		if(audioReceiver == null) {
			// State, now-playing text, position, track and error broadcasts from the service.
			// AudioServiceReceiver ignores all of them unless the service holds this playlist.
			IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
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
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			// PLAYLIST_SAVED is in the filter, but PlaylistManagerReceiver has no branch for it,
			// so it is received and ignored.
			IntentFilter filter = new IntentFilter("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Brings the controls up to date even before the service connects. Without a service they
		// take the stopped look.
		refreshPlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so a second save of the same file is not
		// started.
		if(playlistExpandable && !Audio567804_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelled so the pass stops at its next item after onStop.
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Only an established binding is released. Both flags are reset so the next onStart binds
		// again.
		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing these makes the views be looked up again, and makes refreshPlayerUi set the
		// title again.
		titleView = null;
		seekBar = null;
		
		// Collapses the spinner and clears progressPending, so the menu starts idle when the
		// screen returns.
		stopRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int paletteRgb) {
		// -1 means no swatch, and the controls bar keeps its background.
		if(rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if(controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(paletteRgb);
	}
	
	private void applyThemeColors(int rgb2) {
		// -1 means no palette color, so the primary color comes from the toolbar theme. The
		// secondary color is then derived from the primary.
		if(rgb2 == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			primaryColor = rgb2;
		}
		
		// Starts equal to the primary color and stays so when no toolbar theme resolves.
		secondaryColor = primaryColor;
		
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		
		// The primary color tints play, pause, previous, next, the title and both times. The
		// secondary color tints only the shuffle and repeat indicators.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Moves the current index first. It plays only when the adapter has an item at trackIndex and
	 * the service is bound; otherwise only the highlighted track changes.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if(adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if(item != null && audioService != null) {
			// The local playlist is handed over first, so TRACK_INDEX in the intent refers to it.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Setting the reference to null makes the UI update everything.
			titleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				// If the service is not bound yet, it is bound with the same play intent, and the
				// UI is refreshed in onServiceConnected.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Enables the seek bar and live times only when the service holds this playlist. Otherwise the
	 * controls are reset to a stopped look.
	 */
	private void refreshPlayerUi() {
		// Looked up on every call, and everything below needs the seek bar to exist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			boolean fromUser = (audioService != null) && isPlayingCurrentPlaylist();
			if(fromUser) {
				seekBar.setEnabled(true);
				boolean nowPlaying = audioService.isPrepared();
				if(nowPlaying) {
					int duration = 0;
					int position = 0;

					// The bar's maximum is the duration, in the same units as getCurrentPosition
					// and seekTo.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service when the view was cleared, when no title
					// was set, or when the no-track text is showing.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					position = audioService.getCurrentPosition();
					String timeString = "0:00";
					// -1 means no known position. It is shown as 0:00 with the bar at the start.
					if(position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setTimeCurrent(timeString);

					duration = audioService.getDuration();
					timeString = "0:00";
					// An unknown duration of -1 also shows 0:00.
					if(duration != -1) {
						timeString = TimeFormatter.format(duration);
					}
					setTimeTotal(timeString);

					if(audioService.isPlaying()) {
						// Starts the once-a-second update chain. progressUpdater reposts itself
						// only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Setting a listener replaces the previous one, so repeated refreshes never stack
				// listeners.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, so progress set by code is never sent back to the
						// service.
						if(fromUser) {
							if(audioService != null) {
								if(isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								// The time text follows the drag even after the service stops
								// holding this playlist, when no seek is sent.
								setTimeCurrent(TimeFormatter.format(progress));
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

				// The buttons follow isPlaying, so a paused track shows the play button.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				// The stopped look also shows the no-track title and redraws every row.
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Background pass over the playlist. It brings the cache service's per-track records in line
	 * with the files on disk and with what the audio service is doing. It returns true when any
	 * record changed, so the list is redrawn once at the end rather than once per item.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Runs off the main thread and calls the cache and audio services directly.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean updated = false;
			final Playlist currentPlaylist = playlist;
			if(currentPlaylist != null && audioCacheService != null) {
				// Read once per pass, so a settings change applies on the next pass.
				final boolean enabled = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(audioService != null) {
					boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
					AudioItem currentTrack = null;
					if(playingThisPlaylist) {
						currentTrack = audioService.getCurrentItem();
					} else {
						// isCurrent is only acted on together with playingThisPlaylist, so for
						// another playlist no item is treated as current.
						currentTrack = AudioItem.empty();
					}
					int count = playlist.size();
					String uri = null;
					boolean isCurrent = false;
					CacheItem info = null;
					AudioItem curItem = null;
					// isCancelled is checked before each item, so cancelling the task in onStop
					// ends the loop early.
					for(int id = 0; id < count && !isCancelled(); ++id) {
						curItem = playlist.getItem(id);
						if(curItem != null) {
							uri = curItem.uri;
							isCurrent = curItem.matches(currentTrack);
							if(audioCacheService.isTracked(uri)) {
								info = audioCacheService.getCacheItem(uri);
								if(info.downloaded) {
									// A downloaded entry is unmarked as downloaded when caching is
									// off or its file is gone.
									if(!(enabled && cacheFileExists(info.fileName))) {
										audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if(info.state == CacheState.DOWNLOADED) {
									// An entry in DOWNLOADED state without the downloaded flag is
									// confirmed when its file exists and reset to NONE when the
									// file is gone.
									if(enabled && cacheFileExists(info.fileName)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheState.NONE);
									}
									updated = true;
								}
								CacheState status = info.state;
								// Queued entries are queued again only when auto-download is on
								// and the track is downloadable and not a live stream.
								if(autoDownload && status == CacheState.QUEUED) {
									if(curItem.isDownloadable() && !curItem.type.isLiveStream()) {
										audioCacheService.queueDownload(curItem.uri);
									}
								} else if(status == CacheState.PLAYING || status == CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that the service
									// is not playing is reset to STOPPED.
									if(!playingThisPlaylist || !isCurrent) {
										audioCacheService.setStatus(uri, CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service leaves the
							// mark as it is.
							if(playingThisPlaylist && isCurrent) {
								if(audioService.isPlaying()) {
									if(audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									updated = true;
								} else if(audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the download marks are checked, and
					// playback marks are left alone.
					int count = playlist.size();
					String uri = null;
					CacheItem info = null;
					AudioItem curItem = null;
					for(int id = 0; id < count && !isCancelled(); ++id) {
						curItem = playlist.getItem(id);
						if(curItem != null) {
							uri = curItem.uri;
							if(audioCacheService.isTracked(uri)) {
								info = audioCacheService.getCacheItem(uri);
								if(info.downloaded) {
									if(!(enabled && cacheFileExists(info.fileName))) {
										audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								} else if(info.state == CacheState.DOWNLOADED) {
									if(enabled && cacheFileExists(info.fileName)) {
										audioCacheService.setDownloaded(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if(playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			
			return new Boolean(updated);
		}
		
		@Override 
		protected void onPostExecute(Boolean result) {
			// The list is refreshed only when the pass changed something and the task was not
			// cancelled.
			if(!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Mirrors the service's state, position, now-playing text and errors in the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			// Every service broadcast is ignored unless the service is bound and holds the
			// playlist this activity shows. A different playlist's progress therefore never moves
			// this seek bar.
			if(!isPlayingCurrentPlaylist()) { return; }
			
			if("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
				intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);

				// A missing state extra, or a name that PlaybackState does not declare, makes
				// valueOf throw.
				PlaybackState state = PlaybackState.valueOf(stateStr);
				switch(state) {
				// Stopped resets the bar and the time, shows the play button and stops the blink.
				case Stopped: {
					if(seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					final String trackTitle = getString(R.string.no_track);
					// The title is blanked on stop, unless it already shows the no-track text.
					if(statusText != null && !statusText.equals(trackTitle)) {
						setTrackTitle("");
					}
					break;
				}
				// refreshPlayerUi also restarts the one-second progress chain while the service is
				// playing.
				case Playing: {
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				}
				// Paused starts the blink. It runs until a Stopped, Playing or Preparing state, or
				// the stopped look of refreshPlayerUi, stops it.
				case Paused: {
					updatePlayPauseButtons(false);
					if(blinker != null) {
						blinker.start();
					}
					break;
				}
				// Preparing already shows the pause button and resets the time before any position
				// is known.
				case Preparing: {
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				}
				default:
				}
				// The list is redrawn after every state change, so the current track's row
				// reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)) {
				// Applied only when a seek bar has been looked up. The position extra defaults to
				// 0.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			} else if("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the no-track string. While the service is stopped, any
				// other text becomes an empty title unless the no-track text is already shown.
				if(nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == PlaybackState.Stopped) {
					final String noTrackText = getString(R.string.no_track);
					if(statusText != null && !statusText.equals(noTrackText)) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action)) {

			} else if("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)) {
				// An error message replaces the title until the next title change.
				final String errorMessage = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Permission is checked directly rather than through resultCode. The storage step
		// continues only when both pending values are still set.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the manager to write playlist to Audio567804_playlist.json, the same file that
	 * loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567804.PlaylistManager.action.SAVE", null, Audio567804.this, Audio567804_PlaylistManager.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567804_playlist.json");
		// The playlist travels through a static setter on the manager and is set before the
		// service starts, so it is present when the save runs.
		Audio567804_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Refreshes the seek bar and the current time, then reposts itself after 1000 ms while the
	 * service is playing. Once playback stops, the chain ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int progress = audioService.getCurrentPosition();
					String timeString = "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeString = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(progress);
					}
					setTimeCurrent(timeString);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Connection for AudioService, used by onStart, playTrack and onStop.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService
			// instance
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Set only here, so from now on onStart and playTrack treat the bind as done.
			serviceBound = true;

			refreshPlayerUi();

			// Blinking marks a paused track. It starts only when the service is paused on this
			// playlist.
			if(!((audioService == null) || !isPlayingCurrentPlaylist() || (audioService.getState() != PlaybackState.Paused))) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if(playlist != null && audioService != null) {
				final Playlist service_playlist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this playlist. A service
				// already holding a matching playlist keeps its own, and this activity adopts it
				// so the track and state shown come from the service.
				if(service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				} else {
					boolean mergeRequired = playlist.matches(service_playlist);
					if(mergeRequired) {
						// From here the activity and the service share one Playlist object, so
						// index and mode changes made on either side are seen by both.
						playlist = service_playlist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(service_playlist);
						}
					}
				}
				// A track requested by the launching intent wins over plain auto-play of the first
				// track. Both are cleared once used.
				if(pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators follow the stored modes, which getShuffleMode and getRepeatMode read
			// before anything else.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef, the same way as for AudioService.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Set on every connect, so the cache service uses these file names before any later
			// call from this activity.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio567804_cache.dat");
			// A cache pass runs right after connecting, so the list shows the current download
			// marks.
			cacheTask = new CacheRefreshTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * The SHUFFLE case keeps the current drawable and only tints it.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			int color;
			
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = primaryColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * ONE_TRACK gets the repeat-one icon and every other mode the plain repeat icon. OFF is tinted
	 * with the secondary color and the other modes with the primary.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			int color;
			
			switch(repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			// This tint replaces any filter set inside the switch.
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
}
