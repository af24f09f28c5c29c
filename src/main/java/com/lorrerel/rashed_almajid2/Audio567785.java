/*
 * Runs a player screen for one fixed playlist. On create it either builds the playlist straight
 * from resource arrays or asks Audio567785_PlaylistManager to load a saved copy, falling back to
 * expansion from the arrays; the manager's results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback runs in a bound AudioService that usually shares one Playlist
 * instance with this activity, and its broadcasts drive the seek bar, time labels, title and
 * play/pause buttons. A bound AudioCacheService tracks downloads, and CacheSyncTask reconciles its
 * per-track states with stored files and with playback. Bindings and receivers exist only between
 * onStart and onStop, while shuffle and repeat modes live in shared preferences that every
 * instance reads.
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

import com.lorrerel.rashed_almajid2.Playlist.RepeatMode;
import com.lorrerel.rashed_almajid2.Playlist.ShuffleMode;

/**
 * Audio player screen for one fixed playlist. It binds to AudioService for playback and to
 * AudioCacheService for downloads. Playlist loading, expansion and saving are delegated to
 * Audio567785_PlaylistManager, which reports back through local broadcasts.
 */
public class Audio567785 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuCreator {

	private static boolean enabledFlag=true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it with the "material" key
	 * each time it is called.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	@Override
	protected void setContentView() {
		// The layout must contain the music-controls stub, the buttons, the seek bar and the
		// recycler that onCreate looks up by id; trackList in particular is used without a null
		// check.
		setContentView(R.layout.audio_main);
	}

	// LOCAL MANAGER
	private LocalBroadcastManager broadcastManager;

	/**
	 * Only starts the manager service and returns at once. The outcome arrives later as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and only reaches this screen if
	 * PlaylistManagerReceiver is registered by then. onCreate passes 0 or one day and onRestart
	 * passes one day as the maximum age.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.LOAD", null, this,Audio567785_PlaylistManager.class);
		// Load, save and expand all name this same file, so they read and write one stored copy of
		// the playlist.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567785_playlist.json");
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
		startService(intent);
	}
	/**
	 * Reacts to the playlist manager's results. Registered in onStart and unregistered in onStop,
	 * so it only runs while the activity is started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Computed before the playlist field is replaced, so it still compares the service
				// against the previous instance of this playlist. True when the service holds no
				// playlist or already holds this one.
				boolean playThis=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().matches(playlist));
				// Both modes are read before the new playlist is adopted. The user's stored choice
				// then overrides whatever modes the loaded file carried.
				RepeatMode repeatMode=getRepeatMode();
				ShuffleMode shuffleMode=getShuffleMode();
				// The result is read from the manager's static holder, not from the intent. A null
				// there leaves the branch without effect and keeps the previous playlist and list.
				Playlist loadedPlaylist=Audio567785_PlaylistManager.getLoadedPlaylist();
				if(loadedPlaylist!=null){
					playlist=loadedPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					// Runs before the list refresh. The service's current index and player state
					// are then carried into the new instance before the adapter draws it.
					syncServicePlaylist(playlist);
					// refreshTrackList also reruns syncCache and may start a pending autoplay
					// track, so it comes after the service has been given the new instance.
					refreshTrackList();
					updateModeIcons();
					// Writes the freshly loaded playlist back with the current repeat and shuffle
					// modes, so the saved file matches what is shown.
					savePlaylist();
					// The service is handed the reloaded playlist only if it was idle or already
					// on this playlist. A load never replaces another playlist that is playing.
					if(playThis){
						audioService.setPlaylist(playlist);
						audioService.retryCount=0;
					}

					// Runs after setPlaylist so isPlayingThisPlaylist already compares against the
					// newly adopted instance when it picks idle or live controls.
					updateServiceUi();
					// A paused track keeps its blinking time display after a reload.
					if(audioService!=null&&isPlayingThisPlaylist()&&audioService.getState()== AudioService.PlaybackState.Paused){
						startTimeBlink();
					}
				}
			}
			else if("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// No usable saved copy exists, so the playlist is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				// Same ordering as the LOADED branch: decided before the playlist field is
				// replaced.
				boolean playThis=audioService!=null&&(audioService.getPlaylist()==null||audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode=getRepeatMode();
				ShuffleMode shuffleMode=getShuffleMode();
				Playlist expandedPlaylist=Audio567785_PlaylistManager.getLoadedPlaylist();
				if(expandedPlaylist!=null){
					// Unlike the LOADED branch there is no savePlaylist here, because
					// expandPlaylist already asks the manager to save after expanding.
					playlist=expandedPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=shuffleMode;
					syncServicePlaylist(playlist);
					// REFRESH
					refreshTrackList();
					updateModeIcons();
					if(playThis){
						audioService.setPlaylist(playlist);
						audioService.retryCount=0;
					}

				}
				// Runs whether or not an expanded playlist arrived, so the refresh progress always
				// ends once an expansion reports back.
				stopRefreshItem();
			}
			else if("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){

			}
			else if("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.ERROR".equals(action)){
				// The status arrives as the name of a PlaylistStatus constant in this extra; a
				// missing extra skips the whole branch.
				String statusString=intent.getStringExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.STATUS");
				if(statusString!=null){
					// The status string must name a PlaylistStatus constant; any other name makes
					// valueOf throw IllegalArgumentException.
					PlaylistStatus status=PlaylistStatus.valueOf(statusString);
					switch(status){
						// Load and save failures change nothing on screen; the previous playlist
						// and list stay as they were.
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only expansion starts the refresh progress (see expandPlaylist), so
							// only an expansion failure has to end it.
							stopRefreshItem();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}

				}
			}
		}
	}
	/**
	 * Listens for the ringtone service's success and error actions. Both branches are empty, so
	 * either outcome leaves the screen as it was.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET".equals(action)){
			}
			else if("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR".equals(action)){
			}
		}
	}
	/**
	 * Mirrors the service's playback state, position and title into the controls. Registered for
	 * the started period only.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is dropped unless the service is playing this activity's
			// playlist. Another playlist's state never reaches these controls.
			if(!isPlayingThisPlaylist()){
				return;
			}
			if("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED".equals(action)){
				String stateString = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.STATE");
				intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState. A null or unknown name
				// makes valueOf throw.
				switch(AudioService.PlaybackState.valueOf(stateString)){
					// Paused keeps the current title and seek position; only the buttons switch
					// and the time label starts blinking.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Playing:
						// updateServiceUi runs first because it reloads duration, position and
						// title from the service and reschedules progressUpdater while playing.
						updateServiceUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Preparing:
						// Preparing shows the service's title and resets the position to zero
						// before the new track's duration is known; updateServiceUi sets the
						// maximum later.
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// resetProgress looks the seek bar up again when onStop has cleared the
						// cached field.
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// A stopped track blanks the title, except when it already shows the
						// no-track text, which stays as the idle label.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The rows reflect playback state, so every state change redraws the whole list.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED".equals(action)){
				if(seekBar!=null){
					// The position is in the same unit as the duration that updateServiceUi sets
					// as the seek bar maximum. A missing extra gives 0, which also resets the
					// label.
					int seekPosition=intent.getIntExtra("com.lorrerel.rashed_almajid2.extra.SEEK_POSITION",0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String nowPlayingText = intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no-track label. A stopped service
				// blanks any other title, matching the Stopped case above.
				if(nowPlayingText == null || nowPlayingText.length() == 0){
					nowPlayingText = getString(R.string.no_track);
				}
				else{
					if(audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED".equals(action)){

			}
			else if("com.lorrerel.rashed_almajid2.broadcast.ERROR".equals(action)){
				// The error text also lands in statusText, so updateServiceUi keeps showing it
				// instead of the service title until a no-track label or a new title replaces it.
				String message=intent.getStringExtra("com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE");
				if(message!=null){
					setTrackTitle(message);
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
	 * Each receiver field is non-null exactly between onStart and onStop; that nullness is what
	 * tells onStart to register and onStop to unregister.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	// PENDING DIALOGS
	private View trackInfoView;
	/**
	 * The texts the track info dialog shows. showTrackInfo fills them, onSaveInstanceState stores
	 * them and onCreate restores them, so a dialog rebuilt after recreation shows the same
	 * content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's content; captured on save and reapplied by a
	 * posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * The item whose info lookup is under way. Non-null means the progress dialog owns a lookup;
	 * it is saved under "GettingTrackInfo" and restored so onPrepareDialog can restart the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup task, cancelled when its progress dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo.
	 */
	AudioInfoTask pendingTask;
	/**
	 * Compared by isNewHtml before a live-stream lookup and carried across recreation under the
	 * key written in onSaveInstanceState.
	 */
	volatile String lastBadHtml;

	/**
	 * The toolbar refresh item whose action view shows progress. It stays null until
	 * onCreateOptionsMenu runs, and also when the playlist is not expandable.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can apply
	 * it; it is also saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it together with
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track arrays can be expanded by the manager. It selects the manager load over
	 * the direct build in onCreate, and gates reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * The swatch colour last applied to the control strip's background in onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Read from AppIdentity.getDefaultId in onCreate the first time, then passed to
	 * AppIdentity.getAppName when a share has no track text.
	 */
	int accentColor = -1;


	private String statusText;
	private boolean playFirstTrack;
	private boolean configChanging;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Produces "audio_event" from the literal, lower-cased, plus a fixed suffix.
	 */
	private static String analyticsEventName(){
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio567785_activity_title);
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected void onToolbarSwatchReady(int lightMuted, int darkVibrant) {
		// -1 means the swatch has no such colour; the control strip then keeps its background.
		if(lightMuted!=-1){
			toolbarColor=lightMuted;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null){
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// Called even when the swatch has no light colour; a -1 darkVibrant makes applyColors fall
		// back to the toolbar theme's text colour.
		applyColors(darkVibrant);
	}
	/**
	 * -1 means no swatch colour: the active colour then comes from the toolbar theme. The inactive
	 * colour is derived from the active one, and shuffle and repeat start with it until their mode
	 * icons retint them.
	 */
	private void applyColors(int color){
		if(color==-1){
			int colorAttr=ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
			if(colorAttr!=0){
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorAttr));
			}
		}
		else{
			activeColor=color;
		}
		// The inactive colour starts equal to the active one, so it still has a value when the
		// toolbar theme attribute cannot be resolved.
		inactiveColor=activeColor;
		int colorAttr=ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
		if(colorAttr!=0){
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorAttr),activeColor);
		}
		// Shuffle and repeat are tinted inactive here whatever their mode. An active mode only
		// shows again after updateModeIcons or a mode setter retints them, so calling applyColors
		// after those resets the indicators.
		int inactiveTint=inactiveColor;
		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null){
			playButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null){
			pauseButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null){
			trackTitle.setTextColor(activeColor);
		}
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null){
			currentTime.setTextColor(activeColor);
		}

		ImageView skipPrevButton = (ImageView)findViewById(R.id.prev);
		if(skipPrevButton != null){
			skipPrevButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		ImageView skipNextButton = (ImageView)findViewById(R.id.next);
		if(skipNextButton != null){
			skipNextButton.setColorFilter(activeColor,PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null){
			indicatorShuffle.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null){
			indicatorRepeat.setColorFilter(inactiveTint,PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null){
			totalTime.setTextColor(activeColor);
		}
	}



	@Override
	public final void onItemClick(int position) {
		// RecyclerView reports rows that are not laid out as -1, so negative positions are dropped
		// before touching the playlist.
		if(position<0){
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries are only added for a loaded playlist and a valid index, so the row position
		// stored as item id is always valid when onContextItemSelected reads it.
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem audio=playlist.getItem(position);
			if(audio != null){
				menu.setHeaderTitle(audio.title);
				// Group id selects the action and item id carries the row position.
				// onContextItemSelected relies on both.
				menu.add(MENU_GROUP_EXTRA, position, 0, R.string.audio_context_menu_track_info);
			}
			else{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// SET RINGTONE
			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			// SET NOTIFICATION SOUND
			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			// SET ALARM SOUND
			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// SHARE
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The three sound group ids also serve as permission request codes. onRequestPermissionsResult
	 * switches on them, so they must stay distinct from each other.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_EXTRA = 6;
	/**
	 * onContextItemSelected handles these groups, while onCreateItemContextMenu adds only the
	 * ringtone, notification, alarm, share and extra entries.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_OFFLINE_TRACK = 14;
	private static final int MENU_GROUP_PLAY_ONLINE_TRACK = 15;
	private static final int MENU_GROUP_PAUSE_CURRENT = 16;
	private static final int MENU_GROUP_STOP_CURRENT = 17;
	private static final int MENU_GROUP_RESET_POSITION = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Each flag gates both adding its context menu entry and acting on it in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled=true;
	private boolean notificationEnabled=true;
	private boolean alarmEnabled=true;
	private boolean shareEnabled=true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the toolbar share action or removes it.
	 */
	private boolean shareVisible=true;
	/**
	 * -1 in both means no sound request is pending. The pair carries the chosen action and row
	 * across the permission and settings dialogs.
	 */
	private int permissionRequestCode=-1;
	private int permissionTrackIndex=-1;

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType){
		// Used only to name the sound in toasts. Example: TYPE_ALARM picks the alarm-sound string,
		// giving the "unable to set" message for alarms.
		switch(ringtoneType){
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}
	/**
	 * Requires mounted external storage and a valid row. Live streams and, without a phone radio,
	 * ringtones are refused with a toast instead of starting the service.
	 */
	private void setAsSound(int trackNumber, int ringtoneType) {
		// Storage is checked first, so an unmounted card is reported even when the row is invalid
		// or the playlist is missing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(trackNumber)) {
					track=playlist.getItem(trackNumber);
				}
				else {
					track = null;
				}

				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist folder and the sound type travel as extras;
							// the service reports back through the actions SetRingtoneReceiver
							// listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id=item.getItemId();
		// Item ids carry the track position (see onCreateItemContextMenu). An id of -1 is passed
		// straight to the superclass.
		if(id!=-1){
			boolean handled=false;
			// The item id is the row position that onCreateItemContextMenu stored when it built
			// the menu.
			int position=id;
			switch(item.getGroupId()){
				case MENU_GROUP_RINGTONE:
					if (ringtoneEnabled) {
						// Setting a system sound first needs the write-settings grant and then
						// storage permission. The settings screen comes first and resumes the flow
						// in onActivityResult.
						if(canWriteSettings()){
							requestSoundPermission(MENU_GROUP_RINGTONE, position);
							return true;
						}
						else{
							requestWriteSettings(MENU_GROUP_RINGTONE, position);
							return true;
						}
					}
					break;
				case MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if(canWriteSettings()){
							requestSoundPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
							return true;
						}
						else{
							requestWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, position);
							return true;
						}
					}
					break;
				case MENU_GROUP_ALARM_SOUND:
					if (alarmEnabled) {
						if(canWriteSettings()){
							requestSoundPermission(MENU_GROUP_ALARM_SOUND, position);
							return true;
						}
						else{
							requestWriteSettings(MENU_GROUP_ALARM_SOUND, position);
							return true;
						}
					}
					break;
				case MENU_GROUP_SHARE:
				{
					if(shareEnabled) {
						Intent intent = null;
						String content;
						if(playlist!=null) {
							// getItem is called without an isValidIndex check; it relies on the
							// position already having been validated when the menu was built.
							AudioItem audio=playlist.getItem(position);
							if(audio!=null){
								// describeItem always wraps its text in the listening-to string,
								// so content carries that prefix even for an item with no title or
								// uri.
								content=describeItem(audio);
								if(content.length()==0){
									content=getString(R.string.listening_to,AppIdentity.getAppName(this,accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, content);
							}
							else{
								Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
							}
						}
						else{
							Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
				}
				break;
				case MENU_GROUP_EXTRA:{
					if(playlist!=null) {
						AudioItem audio=playlist.getItem(position);
						if(audio!=null){
							audio.type.isLiveStream();
							// pendingTrack has to be set before showDialog, because
							// onPrepareDialog reads it to start the lookup and clears nothing if
							// it is null.
							pendingTrack=audio;
							showDialog(DIALOG_GET_TITLE);
						}
					}
				}
				break;
				case MENU_GROUP_DOWNLOAD_AND_PLAY:{
					if(playlist!=null) {
						AudioItem audio=playlist.getItem(position);
						if(audio!=null&&audio.isDownloadable()&&!audio.type.isLiveStream()){
							// Each PendingIntent gets its own request code. Android matches
							// pending intents by intent and request code but not by extras, so a
							// shared code would reuse an earlier intent with its old track index.
							int intentId= IdGenerator.next();
							// CREATE AUTOPLAY INTENT
							Playlist thisPlaylist=playlist;
							String thisItemTitle=audio.title;
							Intent autoIntent = new Intent("com.lorrerel.rashed_almajid2.audio.action.PLAY", null, this,
									AudioService.class);
							autoIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", position);
							autoIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
							if (thisPlaylist != null) {
								autoIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							// The manager prefix and a PendingIntent that loads this playlist's
							// saved file go with the play request, so it carries its own way to
							// reload this playlist.
							autoIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_MANAGER_PREFIX",Audio567785_PlaylistManager.getActionPrefix());
							if (thisItemTitle != null && !thisItemTitle.isEmpty()) {
								autoIntent.putExtra("com.lorrerel.rashed_almajid2.extra.TITLE", thisItemTitle);
							}
							Intent loadIntent=Audio567785_PlaylistManager.createLoadIntent(this,"Audio567785_playlist.json");
							// The load PendingIntent draws its own fresh request code for the same
							// reason as autoPlay, so two queued requests never share one.
							autoIntent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,IdGenerator.next(),loadIntent,0));
							// MAKE REAL REQUEST
							PendingIntent autoPlay = PendingIntent.getService(this, intentId, autoIntent, 0);
							if (autoPlay != null) {
								// A bound cache service takes the request directly. Otherwise the
								// same URI, autoplay flag and play intent go through a start
								// intent.
								if (audioCacheService != null) {
									audioCacheService.download(audio.uri, false, true, autoPlay);
								} else {
									Intent cacheIntent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audio.uri);
									cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY_INTENT", autoPlay);
									startService(cacheIntent);
								}
								// Counted as handled so the analytics calls after the switch run.
								handled=true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
				case MENU_GROUP_DOWNLOAD: {
					if(playlist!=null) {
						AudioItem audio=playlist.getItem(position);
						if(audio!=null && audio.isDownloadable() && !audio.type.isLiveStream()){
							if(audioCacheService != null){
								// A bound cache service queues the download directly. Otherwise a
								// start intent with AUTOPLAY false asks for the same download
								// without playback.
								audioCacheService.queueDownload(audio.uri);
							}
							else {
								Intent intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", audio.uri);
								intent.putExtra("com.lorrerel.rashed_almajid2.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
				case MENU_GROUP_CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache service and has no start-intent fallback;
					// while unbound it falls through to the common return true with no effect.
					if(playlist!=null&&audioCacheService!=null) {
						AudioItem audio=playlist.getItem(position);
						if(audio!=null) {
							audioCacheService.cancelDownload(audio.uri);
							return true;
						}
					}
				}
				break;
				case MENU_GROUP_DELETE_CACHE:{
					// Deletion follows the download pattern: a direct call when bound, otherwise a
					// DELETE start intent carrying the uri.
					if(playlist!=null){
						AudioItem track=playlist.getItem(position);
						if(track!=null) {
							if(audioCacheService!=null){
								audioCacheService.deleteCache(track.uri);
								return true;
							}
							else{
								Intent intent = new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.DELETE", null,getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorrerel.rashed_almajid2.extra.FROM_URI", track.uri);
								startService(intent);
								return true;
							}
						}
					}
				}
				break;
				case MENU_GROUP_PLAY_OFFLINE_TRACK:
				case MENU_GROUP_PLAY_ONLINE_TRACK: {
					// The offline and online play entries share one path through playTrack and
					// also count as handled for the analytics calls.
					playTrack(position);
					handled=true;
				}
				break;

				case MENU_GROUP_PAUSE_CURRENT: {
					// Pause and stop only act when the chosen row is the current track of the
					// playlist the service is playing. Other rows fall through with no effect.
					if(audioService!=null&&playlist!=null&&playlist.matches(audioService.getPlaylist())&&playlist.isCurrentIndex(position)){
						audioService.retryCount=0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
				case MENU_GROUP_STOP_CURRENT:{
					if(audioService!=null&&playlist!=null&&playlist.matches(audioService.getPlaylist())&&playlist.isCurrentIndex(position)) {
						audioService.retryCount=0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
				case MENU_GROUP_RESET_POSITION:{
					if(audioService!=null&&playlist!=null){
						// Set only when some progress was cleared; the list is then redrawn so
						// rows can show the reset.
						boolean needRefresh=false;
						// The current track also seeks the player back to 0. Any other track only
						// has its stored progress cleared, which needs the bound cache service.
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							}
							needRefresh=true;
						}
						else if(audioCacheService!=null){
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							needRefresh=true;
						}
						if(needRefresh) {
							// Returns true directly when an adapter exists; without one the code
							// still reaches the common return true below.
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}

				}
				break;
				default:
					return super.onContextItemSelected(item);
			}
			if(handled) {
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			// Every recognised group returns true even when nothing happened, so the item never
			// reaches the superclass.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Before Android M the write-settings permission is granted at install time, so no runtime
	 * check exists.
	 */
	private boolean canWriteSettings(){
		// Settings.System.canWrite exists only from API 23, so the version check also keeps it
		// from being called on older releases.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
			return Settings.System.canWrite(this);
		}
		else{
			return true;
		}
	}
	/**
	 * Without a TelephonyManager the device is assumed to have a phone radio.
	 */
	private boolean hasPhoneRadio(){
		// PHONE_TYPE_NONE means the device has no voice radio, for example a Wi-Fi-only tablet,
		// and ringtones are then refused.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(tm != null){
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Acts on the stored track index, not on anything in the result. The pending pair is cleared
	 * afterwards, whether granted, denied or belonging to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the menu group ids passed by requestSoundPermission, so each sound
		// type maps back to its RingtoneManager type here.
		switch(requestCode){
			case MENU_GROUP_RINGTONE:{
				// An empty grant array, as delivered when the request is interrupted, counts as a
				// denial.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM_SOUND:{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode=-1;
		permissionTrackIndex=-1;
	}

	/**
	 * The pending pair is stored before asking, so the rationale dialog and the result callback
	 * know which action and row to continue with.
	 */
	private void requestSoundPermission(int requestCode,int trackIndex){
		// Stored before any branch, so the rationale dialog, onRequestPermissionsResult and
		// onActivityResult can all recover the action and row.
		permissionRequestCode=requestCode;
		permissionTrackIndex=trackIndex;
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:{
										// The stored code, not a captured parameter, is used, so a
										// cleared request (-1) is what gets sent if it was reset
										// meanwhile.
										ActivityCompat.requestPermissions(Audio567785.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio567785.this.permissionRequestCode);
									}
									break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:{
										// Declining or dismissing the rationale ends the request
										// and forgets the row.
										Audio567785.this.permissionRequestCode=-1;
										Audio567785.this.permissionTrackIndex=-1;
									}
									break;
								}
							}
				},new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio567785.this.permissionRequestCode=-1;
						Audio567785.this.permissionTrackIndex=-1;
					}
				});
			} else {
				// The direct request uses the parameter, which equals the stored
				// permissionRequestCode at this point.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else{
			// Permission is already held, so the sound is set at once and the pending pair is
			// cleared.
			switch(requestCode){
				case MENU_GROUP_RINGTONE:{
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case MENU_GROUP_NOTIFICATION_SOUND:{
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case MENU_GROUP_ALARM_SOUND:{
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			permissionRequestCode=-1;
			permissionTrackIndex=-1;
		}
	}
	/**
	 * Request code for the system write-settings screen; only compared in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS=50;
	/**
	 * Stores the pending pair, then asks for confirmation before opening the system screen. The
	 * outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS, not in a permission
	 * callback.
	 */
	private void requestWriteSettings(final int requestCode,final int trackIndex){
		permissionRequestCode=requestCode;
		permissionTrackIndex=trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI has to name this app's package, or the settings
								// screen opens for a different app.
								intent.setData(Uri.parse("package:com.lorrerel.rashed_almajid2"));
								startActivityForResult(intent,REQUEST_WRITE_SETTINGS);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:{
								Audio567785.this.permissionRequestCode=-1;
								Audio567785.this.permissionTrackIndex=-1;
							}
							break;
						}
					}
		},new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio567785.this.permissionRequestCode=-1;
				Audio567785.this.permissionTrackIndex=-1;
			}
		});
	}
	/**
	 * One listener serves both buttons and the callers switch on which. Back press or touching
	 * outside calls cancelListener, which clears the pending pair as well.
	 */
	private void showConfirmDialog(String message,DialogInterface.OnClickListener listener,DialogInterface.OnCancelListener cancelListener){
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen, the grant is checked again. If granted and a request is
		// still pending, the flow continues with the storage permission step.
		if(requestCode==REQUEST_WRITE_SETTINGS){
			// resultCode is ignored and the grant is read from the system again. The flow resumes
			// only if both pending fields are still set, that is, not -1.
			if(canWriteSettings()){
				if(permissionRequestCode!=-1&&permissionTrackIndex!=-1){
					requestSoundPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else{
				permissionRequestCode=-1;
				permissionTrackIndex=-1;
			}
		}
		// The superclass always sees the result, including codes this screen does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * OFF is drawn with the inactive tint; ONE_TRACK and ALL_TRACKS with the active tint. Only
	 * ONE_TRACK uses the repeat-one drawable.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null){
			int tint;
			switch(repeatMode){
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = activeColor;
					break;
				default:
					// A mode outside the three cases gets the plain drawable and the inactive
					// tint; the return skips the shared setColorFilter below.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor,PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(tint,PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The mode is pushed to the service, the playlist, the icon and the preferences. Preferences
	 * are what getRepeatMode reads first, so they decide the mode for later instances.
	 */
	private void setRepeatMode(RepeatMode repeatMode,String toast){
		if(audioService != null){
			// A null service keeps its old mode; onServiceConnected does not push the stored mode
			// to it.
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null){
			playlist.repeatMode=repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPrefs=getPrefs();
		if(sharedPrefs!=null){
			SharedPreferences.Editor editor=sharedPrefs.edit();
			if(editor!=null){
				// The enum name is stored and read back with valueOf, so renaming a RepeatMode
				// constant makes getRepeatMode throw on preferences saved earlier.
				editor.putString(STATE_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so a getRepeatMode right after sees the new value.
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0){
			showToast(toast);
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// The same view is cast to ImageView in applyColors; both casts hold because ImageButton
		// extends ImageView.
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null){
			int tint;
			switch(shuffleMode){
				// SHUFFLE keeps the current drawable and only changes the tint.
				case SHUFFLE:
					tint = activeColor;
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(tint,PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The activity playlist is shuffled first. The service's copy is only shuffled when its order
	 * differs, so a shared instance is not shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode,String toast){
		if(playlist != null){
			playlist.shuffleMode=shuffleMode;
			if(shuffleMode==ShuffleMode.SHUFFLE){
				// Choosing SHUFFLE again while already shuffling reorders the playlist again, for
				// example from the menu's shuffle-on entry.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist=(audioService != null ? audioService.getPlaylist() : null);
		if(servicePlaylist != null){
			// The service's playlist takes the mode even when it is a different playlist from this
			// one.
			servicePlaylist.shuffleMode=shuffleMode;
			if(shuffleMode==ShuffleMode.SHUFFLE){
				if(playlist==null||!servicePlaylist.hasSameOrder(playlist)){
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPrefs=getPrefs();
		if(sharedPrefs!=null){
			SharedPreferences.Editor editor=sharedPrefs.edit();
			if(editor!=null){
				editor.putString(STATE_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0){
			showToast(toast);
		}
	}

	/**
	 * Icons follow the modes read by getShuffleMode and getRepeatMode, which come from preferences
	 * first, not from the playlist fields.
	 */
	private void updateModeIcons(){
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Ids for the managed dialog API: showDialog, onCreateDialog, onPrepareDialog and removeDialog
	 * all key on them.
	 */
	static final private int DIALOG_GET_TRACK_INFO = 2;
	static final private int DIALOG_GET_TITLE = 3;

	/**
	 * These key strings are stored in preferences; renaming them loses saved modes. The shuffle
	 * mode sits under "PLAYLIST_MODE".
	 */
	private final static String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
	private final static String STATE_REPEAT_MODE = "REPEAT_MODE";

	private Toast toast=null;
	/**
	 * One toast is reused, so quick repeated toggles replace the text instead of queuing several
	 * toasts.
	 */
	private void showToast(String string){
		if(string!=null&&string.length()>0){
			// Created lazily with an empty text; setText then replaces the text before every show.
			if(toast==null){
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
			}
			if(toast!=null){
				toast.setText(string);
				toast.show();
			}
		}
	}

	/**
	 * Start colours until applyColors runs, and kept when the toolbar theme attribute is missing.
	 */
	private int activeColor=0xdfffffff;
	private int inactiveColor=0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is set before each bindService
	 * and cleared only in onStop, together with serviceBound.
	 */
	private boolean serviceBound=false;
	private boolean serviceBinding=false;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel. It is saved so a restored
	 * dialog refills its fields, and it makes onCreate load with a zero maximum age.
	 */
	boolean showingTrackInfo;

	/**
	 * The metadata task is cancelled so a late result does not try to show dialogs for this
	 * instance.
	 */
	@Override
	protected void onDestroy() {
		if(pendingTask!=null){
			pendingTask.cancel(true);
			pendingTask=null;
		}
		pendingTrack=null;
		// With the reference dropped, the null-checking methods do nothing if a callback arrives
		// after destruction.
		audioService=null;
		super.onDestroy();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
			case DIALOG_GET_TRACK_INFO:{
				// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView= LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog clears the flag, so it is not rebuilt after
								// recreation.
								Audio567785.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio567785.this.showingTrackInfo = false;
							}
						}).create();
			}
			case DIALOG_GET_TITLE: {
				// The lookup is not started here, because onCreateDialog runs once per id while
				// onPrepareDialog runs on every showDialog, including after a restore.
				ProgressDialog dialog=new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling while a lookup runs drops it. removeDialog discards the
						// managed instance so it is not restored later.
						if(pendingTask!=null){
							pendingTask.cancel(true);
							pendingTask=null;
							pendingTrack=null;
							removeDialog(DIALOG_GET_TITLE);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id){
			case DIALOG_GET_TRACK_INFO:{
				// Fields are only filled while the flag is set; otherwise the inflated view keeps
				// its previous content.
				if(showingTrackInfo){
					if(trackInfoView != null){
						// TITLE
						TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(title != null){
							// A missing or empty title shows the placeholder string instead.
							title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						// ARTIST
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if(trackInfoArtist != null && trackInfoArtist.length() > 0){
							if(artistHeading != null){
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistLine!=null){
								artistLine.setVisibility(View.VISIBLE);
							}
							if(artist != null){
								artist.setText(trackInfoArtist);
								artist.setVisibility(View.VISIBLE);
							}
						}
						else{
							if(artistHeading != null){
								artistHeading.setVisibility(View.GONE);
							}
							if(artistLine!=null){
								artistLine.setVisibility(View.GONE);
							}
							if(artist != null){
								artist.setVisibility(View.GONE);
							}
						}
						// ALBUM
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
							if(albumHeading != null){
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumLine!=null){
								albumLine.setVisibility(View.VISIBLE);
							}
							if(album != null){
								album.setText(trackInfoAlbum);
								album.setVisibility(View.VISIBLE);
							}
						}
						else{
							if(albumHeading != null){
								albumHeading.setVisibility(View.GONE);
							}
							if(albumLine!=null){
								albumLine.setVisibility(View.GONE);
							}
							if(album != null){
								album.setVisibility(View.GONE);
							}
						}
						// YEAR
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear != null && trackInfoYear.length() > 0){
							if(yearHeading != null){
								yearHeading.setVisibility(View.VISIBLE);
							}
							if(yearLine!=null){
								yearLine.setVisibility(View.VISIBLE);
							}
							if(year != null){
								year.setText(trackInfoYear);
								year.setVisibility(View.VISIBLE);
							}
						}
						else{
							if(yearHeading != null){
								yearHeading.setVisibility(View.GONE);
							}
							if(yearLine!=null){
								yearLine.setVisibility(View.GONE);
							}
							if(year != null){
								year.setVisibility(View.GONE);
							}
						}
						// SHOUTCAST
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
							if(shoutcastHeading != null){
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastLine!=null){
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if(shoutcast != null){
								shoutcast.setText(trackInfoShoutcast);
								shoutcast.setVisibility(View.VISIBLE);
							}
						}
						else{
							if(shoutcastHeading != null){
								shoutcastHeading.setVisibility(View.GONE);
							}
							if(shoutcastLine!=null){
								shoutcastLine.setVisibility(View.GONE);
							}
							if(shoutcast != null){
								shoutcast.setVisibility(View.GONE);
							}
						}
						// DESCRIPTION
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription != null && trackInfoDescription.length() > 0){
							if(descriptionHeading != null){
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionLine!=null){
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if(description != null){
								description.setText(trackInfoDescription);
								description.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after layout. Scrolling an
								// unmeasured view would clamp the position to 0.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											// trackInfoScrollY is read when the runnable runs, not
											// when it is posted.
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else{
							if(descriptionHeading != null){
								descriptionHeading.setVisibility(View.GONE);
							}
							if(descriptionLine!=null){
								descriptionLine.setVisibility(View.GONE);
							}
							if(description != null){
								description.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
			// Preparing the progress dialog starts the metadata lookup. pendingTrack must be set
			// before showDialog, and after recreation it comes from the saved bundle.
			case DIALOG_GET_TITLE:{
				// Captured as a final local so the callbacks and the IOException path keep the
				// item even after pendingTrack is cleared.
				final AudioItem thisItem=pendingTrack;
				if(thisItem!=null){
					if(thisItem.type.isLiveStream()){
						// A live stream is only fetched when its uri differs from lastBadHtml. A
						// null uri or the remembered one gets an empty result without any request.
						if(isNewHtml(thisItem.uri)){
							pendingTrack=thisItem;
							Downloads task=new Downloads(new Audio567785DownloadResultCallback(this,thisItem));
							pendingTask=task;
							task.execute(new String[]{thisItem.uri});
						}
						else{
							// AudioResult.empty() makes showTrackInfo skip the stream block and
							// show only the item's title and description.
							showTrackInfo(thisItem,AudioResult.empty());
						}
					}
					else{
						pendingTrack=thisItem;
						LoadListener callback=new Audio567785TrackInfoLoadListener(this,thisItem);
						// Asset tracks are opened as file descriptors from the APK; every other
						// uri goes as a string to FileMetadataTask.
						if(thisItem.isAsset()){
							AssetMetadataTask task = new AssetMetadataTask(callback);
							pendingTask=task;
							try {
								String path = thisItem.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// Assets live under the playlist folder when one is set. Folder
								// "tracks" with uri "a.mp3" opens "tracks/a.mp3"; an empty or null
								// folder opens "a.mp3".
								String assetPath = folderName != null && ! "".equals(folderName) ? folderName + "/" + path : path;
								// AssetManager.openFd throws IOException for a missing asset or
								// for one stored compressed in the package.
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrack = null;
								// The dialog is removed through a post because this runs inside
								// onPrepareDialog for that same dialog.
								if (handler != null) {
									handler.post(new Audio567785ShowTrackInfoRunnable(this,thisItem));
								}
							}
						}
						else{
							FileMetadataTask task = new FileMetadataTask(callback);
							pendingTask=task;
							task.execute(new String[]{thisItem.uri});
						}
					}
				}
				else{
					// No pending track means nothing to look up, so the progress dialog is
					// dismissed at once.
					if(handler != null) {
						// The runnable is posted because this code runs inside onPrepareDialog for
						// the dialog it has to remove.
						handler.post(new Audio567785TrackInfoErrorRunnable(this));
					}
				}


			}
			break;
		}
	}
	/**
	 * Null is never new, and neither is the uri remembered in lastBadHtml.
	 */
	private boolean isNewHtml(String html){
		// Example: with lastBadHtml "a", the uri "a" gives false and "b" gives true; a null uri
		// always gives false.
		return html!=null&&!html.equals(lastBadHtml);
	}
	/**
	 * Callers may be task callbacks; the UI work is posted to the handler, which was created on
	 * the main thread, so dialogs are only touched there.
	 */
	void showTrackInfo(final AudioItem audio,final AudioResult result){
		// Cleared immediately rather than in the posted runnable. A state save in between then no
		// longer records a lookup in progress.
		pendingTask=null;
		pendingTrack=null;
		if(handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, and removed
					// rather than dismissed so it is not restored after recreation.
					removeDialog(DIALOG_GET_TITLE);

					// Null or the empty result shows only the item's own title and no stream
					// block.
					if(result!=null&&result!=AudioResult.empty()){
						String newline=System.getProperty("line.separator");
						// Example: item title "Radio One" and fetched title "Song" give "Radio
						// One", a blank line, then "Song". An empty fetched title leaves just
						// "Radio One".
						trackInfoTitle=result.getTitle().length()>0?audio.title+newline+newline+result.getTitle():audio.title;
						// Builds five lines: online or offline (any non-zero online counts as
						// online), current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						String shoutcastString=getString(result.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)+newline
								+getString(R.string.metadata_current_listeners,result.currentListeners,result.uniqueListeners)+newline
								+getString(R.string.metadata_peak_listeners,result.peakListeners)+newline
								+getString(R.string.metadata_max_listeners,result.maxListeners)+newline
								+getString(R.string.metadata_bitrate,result.bitrate);
						trackInfoShoutcast=shoutcastString;
					}
					else {
						trackInfoTitle = audio.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audio.description;
					trackInfoScrollY=0;
					// Set before showDialog because onPrepareDialog only fills the fields while
					// this flag is true.
					showingTrackInfo =true;
					showDialog(DIALOG_GET_TRACK_INFO);
					isNewHtml(audio.uri);
				}
			});
		}
	}
	/**
	 * On connect, an equivalent non-empty playlist already held by the service is adopted by this
	 * activity. Both sides then share one instance, and index or order changes made by the service
	 * show in the list directly.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The reference obtained here can be null; every later use below checks audioService
			// first.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound=true;
			// GET STATE AND UPDATE UI
			updateServiceUi();
			if(audioService!=null&&isPlayingThisPlaylist()&&audioService.getState()== AudioService.PlaybackState.Paused){
				startTimeBlink();
			}

			if(playlist!=null&&audioService!=null){
				Playlist servicePlaylist=audioService.getPlaylist();
				if(servicePlaylist != null &&servicePlaylist.size() != 0) {
					// Adopting the service's instance keeps one shared object; the adapter is
					// switched as well so rows read the service's index and order.
					if(playlist.matches(servicePlaylist)){
						playlist=servicePlaylist;
						audioService.retryCount=0;
						audioService.setAutoPlay(false);

						// The cast holds because refreshTrackList is the only place in this class
						// that sets the adapter, and it always sets a PlaylistAdapter.
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if(adapter != null){
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it is given this activity's
					// playlist. Autoplay is switched off so this alone starts nothing.
					audioService.setPlaylist(playlist);
					audioService.retryCount=0;
					audioService.setAutoPlay(false);
				}
				// A pending AutoPlayTrack request takes precedence over playFirstTrack, and both
				// are cleared so the track starts only once.
				if(autoPlayTrack>=0){
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					playFirstTrack=false;
				}
				else if(playFirstTrack){
					// CHECK TO SEE IF WE'RE STARTING A NEW PLAYLIST
					playTrack(0);
					playFirstTrack=false;
				}
			}
			updateModeIcons();
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound=false;
		}
	};
	private boolean isPlayingThisPlaylist(){
		// Gives false for a missing playlist or service; otherwise Playlist.matches decides, even
		// when the service holds no playlist.
		return audioService!=null&&playlist!=null&&playlist.matches(audioService.getPlaylist());
	}
	/**
	 * The current index is set on the playlist before the service is handed it. The service
	 * therefore receives the list already pointing at the chosen track.
	 */
	private void playTrack(int listIndex){
		if(playlist!=null){
			// The index moves even when the service call below is skipped, so the local selection
			// follows the tap anyway.
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter=(PlaylistAdapter)trackList.getAdapter();
		// The item comes from the adapter; a missing adapter or item sends nothing to the service.
		AudioItem audio=adapter!=null?(AudioItem)adapter.getItem(listIndex):null;
		if(audio!=null&&audioService!=null){
			audioService.setPlaylist(playlist);
			audioService.retryCount=0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Clearing the cached view forces updateServiceUi to take the title from the service
			// on its next run.
			trackTitleView=null;
			// When not yet bound, the play intent itself is used to bind. The UI then updates from
			// onServiceConnected instead of here.
			if(!serviceBound) {
				serviceBinding = true;
				// The play intent is reused for binding, so the service is created by both the
				// start and the bind.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else{
				updateServiceUi();
			}
		}
	}
	// Brings the service's playlist in line with the newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist){
		if(audioService!=null&&newPlaylist!=null){
			Playlist servicePlaylist=audioService.getPlaylist();
			if(servicePlaylist!=null){
				Playlist.checkConsistency();
				// Index remapping is skipped only when the service already holds the newPlaylist
				// instance itself.
				if(servicePlaylist!=newPlaylist) {
					if(!servicePlaylist.matches(newPlaylist)){
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Remapping is needed when the service has no current index, or when its index
					// no longer points at the item it is actually playing.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
						AudioItem track = audioService.getCurrentItem();
						if(track != null){
							// The playing item is searched by identity first, then by uri.
							// Example: the service plays X at index 4 of its old list and the
							// reloaded list holds X at 2, so newPlaylist's current index becomes
							// 2.
							index = newPlaylist.indexOf(track);
							if(index == -1) {
								index = newPlaylist.indexOfUri(track.uri);
							}
						}
						else{
							index = -1;
						}
					}
					// A track that cannot be found gives -1, which fails isValidIndex, so
					// newPlaylist keeps its own current index.
					if(newPlaylist.isValidIndex(index)){
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state, so savePlaybackState records
				// what the service is doing.
				newPlaylist.playerState=audioService.getState();
			}
			// Runs whether or not the service held a playlist, so a loaded or expanded list always
			// ends up in the service.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount=0;
		}
	}
	private boolean isCacheFileAvailable(String fileName){
		// False whenever the cache service is unbound or the name is null or empty, without
		// touching storage.
		return audioCacheService!=null&&fileName!=null&&fileName.length()>0&&new File(audioCacheService.getFilePath(fileName)).exists();
	}
	// PLAYLISTS
	private Playlist playlist;
	private AudioCacheApi cacheServiceState;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerMode=PlayerType.STREAM;
	/**
	 * At most one task at a time; syncCache cancels the previous one before starting another, and
	 * onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created while the activity is constructed on the main thread, so every post below runs on
	 * the UI thread.
	 */
	private final Handler handler=new Handler();
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// serviceRef must yield a live service here, because the calls below use
			// audioCacheService without a null check.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound=true;
			// The shared cache is selected before the legacy per-activity file is merged into it
			// and deleted.
			audioCacheService.selectCache("audio_cache.dat");
			// MERGE LEGACY CACHE
			audioCacheService.mergeAndDelete("Audio567785_cache.dat");
			// Reconciliation runs after the merge, so it sees the entries brought over from the
			// legacy file.
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound=false;
			cacheServiceState=null;
		}
	};
	/**
	 * -1 means none. Set from the "AutoPlayTrack" intent extra and consumed once by
	 * refreshTrackList or onServiceConnected, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack=-1;
	/**
	 * Runs whenever the cache service or a new track list arrives; the task itself skips the work
	 * while either is missing.
	 */
	private void syncCache(){
		if(cacheSyncTask!=null){
			// cancel(true) may interrupt the worker; doInBackground also checks isCancelled on
			// every loop pass and onPostExecute checks it again.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask=new CacheSyncTask();
		// Set before execute because doInBackground reads the activity's playlist and services
		// from the worker thread.
		cacheSyncTask.activity=this;
		cacheSyncTask.execute();
	}
	/**
	 * Each tick flips the time label's visibility. Starting from false, the first tick hides the
	 * label.
	 */
	private BlinkTimer blinkTimer=new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView!=null){
				currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
				blinkVisible=!blinkVisible;
			}
		}
	});


	private boolean blinkVisible=false;
	private void startTimeBlink(){
		if(blinkTimer!=null){
			blinkTimer.start();
		}
	}
	void stopTimeBlink(){
		// Does nothing until setCurrentTime has looked the label up. After stopping, the label is
		// forced visible so a blink never leaves it hidden.
		if(blinkTimer!=null&&currentTimeView!=null){
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// MEDIA BUTTONS & CONTENT VIEW
	@Override
	public void onClick(View v) {
		if(v==null){
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if(audioService!=null){
				// Play hands the service this playlist first, so pressing play switches the
				// service away from any other playlist it held.
				audioService.setPlaylist(playlist);
				audioService.retryCount=0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Resumes at the playlist's current index, or at 0 without a playlist.
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.TRACK_INDEX", playlist!=null?playlist.getCurrentIndex():0);
				intent.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if(audioService!=null){
				// Pause and stop go to the service whatever playlist it is playing.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if(audioService!=null){
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// With this playlist in the service, the service skips tracks. Otherwise only the
			// selection in the local list moves and nothing starts playing.
			if(isPlayingThisPlaylist()){
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist!=null){
				playlist.previous();
				RecyclerView.Adapter adapter=trackList.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
			else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if(isPlayingThisPlaylist()){
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist!=null){
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter=trackList.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
			else{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(viewId==R.id.indicator_shuffle){
			// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
			if(getShuffleMode()==ShuffleMode.SEQUENTIAL){
				// The toast text is passed so the toggle announces its new state, unlike the menu
				// entries, which pass null.
				setShuffleMode(ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			}
			else{
				setShuffleMode(ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(viewId==R.id.indicator_repeat){
			RepeatMode repeatMode=getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			switch(repeatMode){
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}

		}
	}
	/**
	 * The playlist goes to the manager through its static holder rather than the intent, so it is
	 * set before the service starts.
	 */
	private void savePlaylist(){
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.SAVE", null, this, Audio567785_PlaylistManager.class);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567785_playlist.json");
		// The playlist travels through the manager's static holder, so it has to be set right
		// before the service starts.
		Audio567785_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist carrying id, modes and activity class. The manager fills it from
	 * the resource arrays named in the intent and saves it after expanding.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio567785_PlaylistManager.class);

		Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		// Same id literal as in onCreate; keep the two equal so playlists built either way
		// identify as the same playlist.
		expander.id="Audio567785/playlist_1007913_841869_567785";
		expander.loadMode= Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode =getShuffleMode();
		expander.repeatMode =getRepeatMode();
		expander.activityClassName= getClass().getName();
		// The holder now carries this empty shell; the EXPANDED branch of the receiver reads the
		// filled result back from the same holder.
		Audio567785_PlaylistManager.setLoadedPlaylist(expander.build());

		// Only resource ids are passed; the manager reads the files, titles, descriptions and
		// types arrays itself.
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILES_RES_ID",R.array.Audio567785_track_files);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio567785_track_titles);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio567785_track_descriptions);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio567785_track_types);
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.FILENAME", "Audio567785_playlist.json");
		intent.putExtra("com.lorrerel.rashed_almajid2.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Starts the refresh progress now, or defers it until the options menu exists.
		updateRefreshItem();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload on restart: an expanded one is expanded again, and a
		// saved one is loaded if no older than one day.
		if(playlistExpandable) {
			AdHelper.refresh();
			// The manager's last status decides the action; any status other than EXPANDED or
			// SAVED leaves the current playlist as it is.
			PlaylistStatus status = Audio567785_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MILLIS_PER_DAY);
			}
		}
	}


	/**
	 * Creates the adapter on first use and swaps the playlist into it afterwards. Scroll position
	 * is restored from the listIndex saved in onPause.
	 */
	private void refreshTrackList(){
		if(trackList==null){
			return;
		}
		if(trackList.getAdapter() == null) {
			// This activity is passed three times, as the context, the item click listener and the
			// context menu creator.
			trackList.setAdapter(new PlaylistAdapter(this,this,this, playlist,R.layout.audio_list_row_audio567785));
		}
		else {
			PlaylistAdapter adapter=(PlaylistAdapter)trackList.getAdapter();
			if(adapter!=null){
				adapter.setPlaylist(playlist);
			}
		}
		// Every new track list gets a fresh cache reconciliation, because its tracks' download and
		// play states may differ.
		syncCache();
		SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
		if(prefs!=null){
			// "listIndex" is the first fully visible row that savePlaybackState wrote in onPause;
			// 0 when nothing was stored.
			int index=prefs.getInt("listIndex",0);
			if(layoutManager!=null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// With no playlist or no service yet, both flags stay set for onServiceConnected to act
		// on.
		if(playlist!=null&&audioService!=null){
			if(autoPlayTrack>=0){
				boolean samePlaylist=playlist.matches(audioService.getPlaylist());
				// Reads as isStopped() || (isPaused() && !samePlaylist). A paused track of this
				// same playlist is never restarted by a pending autoplay.
				if(audioService.isStopped()||audioService.isPaused()&&!samePlaylist){
					playTrack(autoPlayTrack);
				}
				// The autoplay request is consumed even when the condition above skipped playback.
				autoPlayTrack=-1;
			}
			else if(playFirstTrack){
				// CHECK TO SEE IF WE'RE STARTING A NEW PLAYLIST
				boolean samePlaylist=playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped()||audioService.isPaused()&&!samePlaylist){
					playTrack(0);
				}
			}
			else{
				// Neither autoplay flag is set, so there is nothing to clear.
				return;
			}
			playFirstTrack=false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Has to be set before onStart, which registers every receiver through it.
		broadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio567785_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null){
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place. The stub's id is not copied
			// onto it.
			musicControls.setInflatedId(View.NO_ID);
			if(musicControls.inflate() == null){
				musicControls.setVisibility(View.GONE);
			}
		}
		// Buttons are cached here; updatePlayPauseButtons repeats the lookup when a field is still
		// null.
		if(playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null){
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null){
			nextButton.setOnClickListener(this);
		}

		final ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null){
			indicatorShuffle.setOnClickListener(this);
		}

		final ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null){
			indicatorRepeat.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that item changes never resize the list view itself, so changes
		// do not trigger a full relayout.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// -1 marks the accent colour as not yet read.
		if(accentColor==-1){
			accentColor= AppIdentity.getDefaultId(this);
		}
		boolean gettingTrackInfo=false;
		if(savedInstanceState != null){
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one written in onSaveInstanceState exactly.
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			// Restores the in-progress lookup track; gettingTrackInfo is true only when one was
			// saved.
			gettingTrackInfo=(pendingTrack=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"))!=null;
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
			// The restored title is shown at once, before the service connects and updateServiceUi
			// decides what to display.
			statusText=savedInstanceState.getString("StatusText");
			if(statusText!=null){
				setTrackTitle(statusText);
			}
			progressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent=getIntent();
		if(intent!=null){
			// -1 means no track was requested to start automatically.
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			intent.getBooleanExtra("fromNotification",false);
		}
		playFirstTrack=false;
		// While the manager is busy no new load is started. Expandability is computed only on a
		// fresh start, since a restored bundle already carries it.
		if(Audio567785_PlaylistManager.isLoadingOrExpanding(this)){
			if(savedInstanceState==null) {
				// The chained assignment gives both flags the same result; a restored bundle keeps
				// its own values instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio567785_track_types, R.array.Audio567785_track_files);
			}
			if(Audio567785_PlaylistManager.isExpanding(this)){
				// During an expansion the refresh progress is requested now, or deferred until the
				// menu exists.
				updateRefreshItem();
			}
		}
		else if(playlistExpandable=Playlist.isExpandable(this, R.array.Audio567785_track_types, R.array.Audio567785_track_files)){
			needRefreshAction=true;
			// The maximum age is 0 instead of one day while the track info dialog is showing or
			// being fetched.
			loadPlaylist(showingTrackInfo||gettingTrackInfo?0L:MILLIS_PER_DAY);
		}
		else{
			// A non-expandable playlist is built synchronously from resources and needs no manager
			// round trip.
			Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
			expander.id="Audio567785/playlist_1007913_841869_567785";
			// fromResources returns an expander that is then completed with mode and class fields
			// before build; this path never saves the playlist.
			Playlist.PlaylistExpander loaded=expander.fromResources(this, R.array.Audio567785_track_files, R.array.Audio567785_track_titles, R.array.Audio567785_track_descriptions,R.array.Audio567785_track_types);
			loaded.loadMode= Playlist.LoadMode.AUTOMATIC;
			loaded.shuffleMode =getShuffleMode();
			loaded.repeatMode =getRepeatMode();
			loaded.activityClassName= getClass().getName();
			playlist=loaded.build();
			// On this path the service is usually not connected yet, so a pending autoplay waits
			// for onServiceConnected.
			refreshTrackList();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies real ones.
		applyColors(-1);

	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long MILLIS_PER_DAY=86400000L;
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	private int displayRotation=-1;


	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read from preferences on every start.
		playerMode =PodcastPreferences.getPlayerType(this);
		// serviceBinding blocks a second bind while one is still in flight; onStop clears both
		// flags.
		if(!serviceBound && !serviceBinding){
			serviceBinding = true;
			// The START action intent serves only for binding; BIND_AUTO_CREATE creates the
			// service if needed.
			Intent intent1 = new Intent("com.lorrerel.rashed_almajid2.audio.action.START", null, Audio567785.this, AudioService.class);
			intent1.putExtra("com.lorrerel.rashed_almajid2.extra.PLAYER_TYPE", 0);
			bindService(intent1, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound){
			bindService(new Intent("com.lorrerel.rashed_almajid2.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when absent, paired with the unregistration in onStop.
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.lorrerel.rashed_almajid2.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.broadcast.ERROR");
			// An intent with no categories still matches a filter that has this category, so
			// uncategorized broadcasts get through.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if(audioServiceReceiver!=null){
				broadcastManager.registerReceiver(audioServiceReceiver,intentFilter);
			}
		}
		// SETRINGTONESERVICE
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.lorrerel.rashed_almajid2.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver=new SetRingtoneReceiver();
			if(setRingtoneReceiver!=null){
				broadcastManager.registerReceiver(setRingtoneReceiver,intentFilter);
			}
		}
		// PLAYLISTMANAGER
		if(playlistReceiver == null) {
			IntentFilter intentFilter=new IntentFilter("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorrerel.rashed_almajid2.Audio567785.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver=new PlaylistManagerReceiver();
			if(playlistReceiver!=null){
				broadcastManager.registerReceiver(playlistReceiver,intentFilter);
			}
		}

		// With no service yet this resets the controls to the idle state until onServiceConnected
		// refreshes them.
		updateServiceUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and player state are written on every pause so refreshTrackList can
		// restore them.
		savePlaybackState();
		configChanging=false;

	}
	void savePlaybackState(){
		if(layoutManager!=null){
			// -1 means no row is fully visible; 0 is stored instead.
			int index=layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index==-1){
				index=0;
			}
			SharedPreferences prefs=getPreferences(Context.MODE_PRIVATE);
			if(prefs==null){
				return;
			}
			SharedPreferences.Editor editor=prefs.edit();
			if(editor==null){
				return;
			}
			editor.putInt("listIndex",index);
			if(playlist!=null){
				// playlist.playerState has to be non-null here, because name() is called on it.
				editor.putString("playerState",playlist.playerState.name());
				editor.putInt("currentTrack",playlist.getCurrentIndex());
			}

			// commit writes synchronously on the UI thread, so refreshTrackList reads the new
			// index immediately afterwards.
			editor.commit();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// A save is skipped while the manager is saving or expanding; expansion already saves
		// afterwards.
		if(playlistExpandable&&!Audio567785_PlaylistManager.isSavingOrExpanding(this)){
			savePlaylist();
		}
		if(cacheSyncTask!=null){
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}
		if(cacheBound){
			// The cache binding is released before the audio binding; each flag is cleared so
			// onStart binds again.
			unbindService(cacheServiceConnection);
			cacheBound=false;
		}
		// Unbinding clears both flags, so the next onStart binds again.
		if(serviceBound){
			unbindService(audioConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		if(audioServiceReceiver!=null){
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if(setRingtoneReceiver!=null){
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver=null;
		}
		if(playlistReceiver!=null){
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		// Cached views are dropped so later lookups find them again. With seekBar null the
		// progress runnable stops rescheduling itself.
		trackTitleView=null;

		seekBar=null;
		stopRefreshItem();
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		configChanging=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrack!=null){
			// A saved pending track is restored by onCreate as gettingTrackInfo, which makes the
			// playlist load with a zero maximum age.
			outState.putParcelable("GettingTrackInfo",pendingTrack);
		}
		outState.putString("LastBad7Html",lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open; otherwise the last
		// stored value is saved.
		if(showingTrackInfo&&trackInfoView!=null){
			View scrollView=trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null){
				trackInfoScrollY=scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle",trackInfoTitle);
		outState.putString("TrackInfoAlbum",trackInfoAlbum);
		outState.putString("TrackInfoArtist",trackInfoArtist);
		outState.putString("TrackInfoYear",trackInfoYear);
		outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		outState.putString("TrackInfoDescription",trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
		outState.putBoolean("NeedRefreshAction",needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
		outState.putString("StatusText",statusText);

	}
	private void updateServiceUi(){
		// GET THE CURRENT POSITION
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null) {
			// With no service, or the service on another playlist, the controls reset to an idle
			// state.
			if(audioService==null||!isPlayingThisPlaylist()){
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter=trackList.getAdapter();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}
			else{
				seekBar.setEnabled(true);
				//TRACK_TITLE
				if(audioService.isPrepared()) {
					// The maximum equals the duration, so every setProgress call takes positions
					// in the service's duration unit.
					seekBar.setMax(audioService.getDuration());
					// The service title is only taken when no title is shown or the no-track label
					// is. An error or status text set earlier stays put.
					if(trackTitleView==null||statusText==null||statusText.equals(getString(R.string.no_track))){
						setTrackTitle(audioService.getNowPlayingText());
					}
					// CURRENT POSITION
					int position=audioService.getCurrentPosition();
					String positionText;
					// -1 means the service has no position; both seek bar and label show zero.
					if (position!=-1) {
						seekBar.setProgress(position);
						positionText=TimeFormatter.format(position);
					}
					else{
						seekBar.setProgress(0);
						positionText="0:00";
					}
					setCurrentTime(positionText);
					// TOTAL TIME
					int duration=audioService.getDuration();
					String totalTimeText;
					if(duration!=-1){
						totalTimeText=TimeFormatter.format(duration);
					}
					else{
						totalTimeText="0:00";
					}
					setTotalTime(totalTimeText);
					if(audioService.isPlaying()) {
						// Progress updates run once a second while playing, and each run
						// reschedules itself.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else{
					seekBar.setProgress(0);
				}
				// ADD LISTENER
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Progress set by code arrives with fromUser false and is ignored, so
						// position updates never send a seek back to the service.
						if(fromUser){
							if (audioService != null) {
								if(isPlayingThisPlaylist()) {
									// A drag while the service plays another playlist only moves
									// the label; nothing is sent to the service.
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				// PLAY PAUSE BUTTONS
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	private void resetProgress(){
		if(seekBar==null){
			seekBar=(SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar!=null){
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	private void setCurrentTime(String time){
		if(currentTimeView==null){
			currentTimeView=(TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView!=null){
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time){
		if(totalTimeView==null){
			totalTimeView=(TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView!=null){
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText always mirrors the shown title. It is saved across recreation and compared with
	 * the no-track label.
	 */
	private void setTrackTitle(String title){
		// Stored even when the view is missing, so the saved state and the comparisons with the
		// no-track label still see it.
		statusText=title;
		if(trackTitleView==null){
			trackTitleView=(TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView!=null){
			trackTitleView.setText(title);
		}
	}
	private void updatePlayPauseButtons(boolean playing){
		// Playing only counts for this playlist. Exactly one of play and pause is visible at a
		// time.
		boolean isPlaying=playing&&isPlayingThisPlaylist();
		if(playButton==null){
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null){
			if(isPlaying){
				playButton.setVisibility(View.GONE);
			}
			else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null){
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null){
			if(isPlaying){
				pauseButton.setVisibility(View.VISIBLE);
			}
			else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A web link appends "
	 * " and the uri. No title falls back to the uri, and the result is wrapped in the listening-to
	 * text.
	 */
	private String describeItem(AudioItem item){
		String desc="";
		if(item!=null) {
			if (item.title != null && item.title.length() > 0) {
				boolean artist = item.artist != null && item.artist.length() > 0;
				boolean album = item.album != null && item.album.length() > 0;
				boolean year = item.year != null && item.year.length() > 0;
				desc = item.title;
				// Example: title "Song" with only album "B" and year "1999" gives "Song (B,
				// 1999)"; with only year it gives "Song (1999)".
				if (artist || album || year) {
					desc += " (";
					if (artist) {
						desc += item.artist;
						if (album) {
							desc += ", " + item.album;
						}
						if (year) {
							desc += ", " + item.year;
						}
					} else if (album) {
						desc += item.album;
						if (year) {
							desc += ", " + item.year;
						}
					} else {
						desc += item.year;
					}
					desc += ")";
				}
				if (item.hasUrl()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			}
			else if(item.uri!=null&&item.uri.length()>0){
				desc=item.uri;
			}
		}
		// The result is always wrapped in the listening-to text; an item with no title and no uri
		// gives that text with an empty argument.
		return getString(R.string.listening_to,desc);
	}
	private Runnable progressUpdater = new Runnable(){
		@Override
		public final void run() {
			// Rescheduling stops when the service is gone, onStop has cleared seekBar, or the
			// service no longer reports playing.
			if (audioService != null) {
				if (seekBar != null) {
					int newPosition = audioService.getCurrentPosition();
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.format(newPosition));
					}
					else {
						// A -1 position is clamped to 0 by the progress bar.
						seekBar.setProgress(newPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}};

	/**
	 * Without a refresh item yet, progressWhenReady defers this until onCreateOptionsMenu finds
	 * one.
	 */
	void updateRefreshItem(){
		if(refreshItem!=null){
			// Expanding the action view shows the refresh progress; the deferral flag is cleared
			// because the request is now applied.
			MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady=false;
		}
		else{
			progressWhenReady=true;
		}
	}
	private void stopRefreshItem(){
		if(refreshItem!=null) {
			// The flag is cleared even without a menu item, so a deferred request can no longer
			// start progress later.
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady=false;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode=menu.findItem(R.id.shuffle_mode);
		if(shuffleMode!=null){
			SubMenu shuffleMenu=shuffleMode.getSubMenu();
			if(shuffleMenu!=null){
				// Check marks follow the stored modes; any repeat mode other than all or single
				// checks off.
				MenuItem item=shuffleMenu.findItem(getShuffleMode()==ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if(item!=null){
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem=menu.findItem(R.id.repeat_mode);
		if(repeatModeItem!=null){
			SubMenu repeatModeMenu=repeatModeItem.getSubMenu();
			if(repeatModeMenu!=null){
				RepeatMode repeatMode=getRepeatMode();
				// Starts as off, so any mode outside the two named cases checks the off entry.
				int itemId=R.id.repeat_mode_off;
				switch(repeatMode){
					case ALL_TRACKS:
						itemId=R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId=R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem itemToCheck=repeatModeMenu.findItem(itemId);
				if(itemToCheck!=null){
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else{
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists, and a deferred progress request
		// is applied here.
		if(needRefreshAction) {
			// The item is kept for updateRefreshItem and stopRefreshItem; a deferred progress
			// request is applied immediately.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshItem();
			}
		}
		else{
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu, true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=false;
		switch(item.getItemId()){
			case R.id.refresh:
				// Scroll and player state are saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled=true;
				break;

			case R.id.goto_current_track: {
				// Always shows the no-current-track toast, whatever the service is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled=true;
			}
			break;
			case R.id.shuffle_mode_on:
				// Shuffle entries leave handled false, so the superclass also receives the item
				// and its result is returned.
				setShuffleMode(ShuffleMode.SHUFFLE,null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL,null);
				break;

			// Repeat changes need a loaded playlist; shuffle changes do not.
			case R.id.repeat_mode_all:
				if(playlist!=null) {
					setRepeatMode(RepeatMode.ALL_TRACKS,null);
					handled=true;
				}
			break;
			case R.id.repeat_mode_single:
				if(playlist!=null) {
					setRepeatMode(RepeatMode.ONE_TRACK,null);
					handled=true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist!=null) {
					setRepeatMode(RepeatMode.OFF,null);
					handled=true;
				}
				break;

			case R.id.share:
			{
				String shareText="";
				// The service's now-playing text is preferred, then the current row's description,
				// then the app's share name.
				if(audioService!=null&&audioService.isPrepared()){
					String nowPlayingText=audioService.getNowPlayingText();
					if(nowPlayingText!=null&&nowPlayingText.length()>0&&!nowPlayingText.equals(getString(R.string.no_track))){
						shareText=getString(R.string.listening_to,nowPlayingText);
					}
					// ADD URL
					AudioItem currentItem=audioService.getCurrentItem();
					if(currentItem!=null&&currentItem.hasUrl()){
						if(shareText.length()>0){
							shareText+=" ";
						}
						shareText+=currentItem.uri;
					}
				}
				else if(playlist!=null&&playlist.getCurrentIndex()!=-1){
					// Used only when the service is missing or not prepared and the playlist has a
					// current row.
					shareText=describeItem(playlist.getCurrentItem());
				}
				if(shareText.length()==0){
					shareText=getString(R.string.listening_to,AppIdentity.getAppName(this,accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled=true;
			}
			break;
			case R.id.stop:
				if(audioService!=null){
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Counted as handled even without a service, so the item never reaches the
				// superclass.
				handled=true;
				break;
			default:
				break;
		}
		if(!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else{
				return false;
			}
		}
		return true;
	}

	/**
	 * Set on connect and cleared in onDestroy; most methods check it for null before use.
	 */
	private AudioService audioService;
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private ShuffleMode getShuffleMode(){
		SharedPreferences prefs=getPrefs();
		// With preferences present the result is never null. A stored name that is not a
		// ShuffleMode constant makes valueOf throw. The playlist, service and default fallbacks
		// only apply when getPrefs returns null.
		ShuffleMode result=prefs != null?ShuffleMode.valueOf(prefs.getString(STATE_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name())):null;
		if(result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if(audioService != null){
				result=audioService.getShuffleMode();
			}
			else{
				result=ShuffleMode.SEQUENTIAL;
			}

		}
		return result;
	}

	private RepeatMode getRepeatMode(){
		SharedPreferences prefs=getPrefs();
		// Same ladder as getShuffleMode, with OFF as the stored default.
		RepeatMode result=prefs!=null?RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE, RepeatMode.OFF.name())):null;
		if(result==null){
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if(audioService != null){
				result=audioService.getRepeatMode();
			}
			else{
				result=RepeatMode.OFF;
			}
		}
		return result;
	}
	private SharedPreferences getPrefs(){
		// Fixed file name: every instance shares these modes, and renaming it loses them.
		return getSharedPreferences("com.lorrerel.rashed_almajid2.AudioActivity",Context.MODE_PRIVATE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// Reconciles the cache states of the playlist's tracks with the files on storage and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache before execute; the worker reads the activity's playlist and both
		 * services through it.
		 */
		Audio567785 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// The first setting must hold for a cached file to count as present, and the
				// second for queued downloads to resume.
				boolean storageReadable = CacheSettings.isCacheEnabled();
				boolean storageWritable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					// isCurrent is only acted on together with playingThis.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.matches(currentItem);
							// Untracked uris skip the cache checks but can still receive a play
							// state below when they are the current track.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// The downloaded flag and the DOWNLOADED state are reconciled
								// separately. Example: flag false and state DOWNLOADED with the
								// file present sets the flag; with the file missing the state
								// drops to NONE.
								if (cacheItem.downloaded) {
									// A cached flag whose file is gone, or whose storage is
									// unreadable, is cleared.
									if (!(storageReadable && activity.isCacheFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only on writable storage and for
								// cacheable, non-live tracks.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// cache state.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								// The current track's state is rewritten on every run, so changed
								// is true whenever the service plays or pauses this playlist.
								service.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only file and flag reconciliation runs; play states are
					// left alone.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageReadable && activity.isCacheFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.isCacheFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The boxed result reaches onPostExecute on the UI thread, which decides whether the
			// list is redrawn.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
