/*
 * Owns one MediaPlayer at a time and rebuilds it for every track. startTrack releases the old
 * player, sets the data source from an asset, a cached file or the item's uri, and prepares it
 * asynchronously; onPrepared then starts playback. A request for a playlist not yet held waits in
 * autoPlay until a manager's worker hands the loaded playlist over through a static hook posted to
 * the main thread. Each state change restarts the position ticker while playing, updates the
 * foreground notification and broadcasts the state. Errors pass through a bounded number of
 * retries before they are reported.
 */
package com.lorrerel.rashed_almajid2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist's items with MediaPlayer. Activities bind to it to read its state and hand it
 * their playlist, and start it with the play, pause, stop, next and previous actions. It
 * broadcasts its state, position, now-playing text, track changes and errors, and shows a
 * notification with controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped also means the service has asked
     * to stop itself.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.lorrerel.rashed_almajid2.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground call uses this id, so each state change replaces the one notification.
     */
    private static final int NOTIFICATION_ID = 1;
    // A track that fails is prepared again this many times before the error is broadcast.
    private static final int MAX_RETRIES = 3;
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    // The running instance, which the playlist managers' hooks hand their playlists to.
    private static AudioService runningService;

    /** Failed attempts at the current track; callers reset it before they start playback. */
    public int retryCount;

    /**
     * Bound to the main looper, so the ticker and handed-over playlists run on the UI thread
     * whichever thread posts them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * This is true only between onPrepared and the next release. The position, duration and seek
     * methods check it because MediaPlayer cannot report those before it is prepared.
     */
    private boolean prepared;
    /**
     * True for a track played from its network url rather than a cached file; false for assets and
     * after a release.
     */
    private boolean streaming;
    /**
     * Taken from each play request and sent with every state broadcast.
     */
    private int playerType;
    // A play request that waits for its playlist to be loaded by the playlist's manager.
    private boolean autoPlay;
    /**
     * Compared with a loaded playlist's id to decide whether that playlist belongs to the waiting
     * request.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    // The manager could not load the playlist of the pending play.
    private final BroadcastReceiver loadFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failure that arrives after the request was served or dropped is ignored. Otherwise
            // the title sent with the request names the track in the error.
            if (autoPlay) {
                autoPlay = false;
                broadcastError(nowPlayingText);
            }
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getCurrentPosition());
            // It posts itself again each second. setState removes it before posting, so only one
            // chain runs.
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager's worker thread when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // The hooks may be called from a worker thread, so the hand-over is posted to the main
        // thread, where the service's fields are used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // With no running service or a null playlist, the posted task does nothing and the
                // playlist is dropped.
                if (service != null && loaded != null) {
                    service.pickUp(loaded);
                }
            }
        });
    }

    // A pending play of this playlist now starts; a service without a playlist takes it.
    private void pickUp(Playlist loaded) {
        // Example: a request for playlist b at index 4 sets pendingPlaylistId to b, and when b
        // arrives it replaces the current playlist and track 4 starts. A different playlist that
        // arrives meanwhile is taken only by a service with no playlist or an empty one, and the
        // request keeps waiting.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (playlist == null || playlist.size() == 0) {
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist from Android O on. Earlier versions ignore the channel id given to the
        // notification builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // The newest instance takes the field; onDestroy clears it only if it still points at that
        // instance.
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so only the return below runs.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // This is -1 when absent, which play reads as the playlist's current index.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The hand-over path runs only when the request names a playlist, gives a way to load
            // it, and the service holds no playlist or a different one. Otherwise the index
            // applies to the playlist already held.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist's track: its manager loads the playlist and hands it over.
                autoPlay = true;
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                if (managerPrefix != null) {
                    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(managerPrefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    // Unregistering first keeps a single registration when several requests
                    // arrive. LocalBroadcastManager ignores a receiver that was never registered.
                    broadcastManager.unregisterReceiver(loadFailureReceiver);
                    broadcastManager.registerReceiver(loadFailureReceiver, filter);
                }
                try {
                    // The load runs elsewhere, and this call returns before the playlist reaches
                    // pickUp.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent can never load, so the request is dropped without
                    // an error broadcast.
                    autoPlay = false;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Next and previous move the playlist's own index and reset retries, so the new track
            // gets the full number of attempts.
            playlist.next(Playlist.AdvanceReason.MANUAL);
            retryCount = 0;
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            retryCount = 0;
            startTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // A newer instance may already hold the static field; in that case it is left alone.
        if (runningService == this) {
            runningService = null;
        }
        handler.removeCallbacks(positionTicker);
        broadcastManager.unregisterReceiver(loadFailureReceiver);
        releasePlayer();
        super.onDestroy();
    }

    /** Resumes the paused track at this index, or starts the track; -1 is the current track. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // Resuming needs a paused player on that same index whose playlist item still matches the
        // loaded one. Any other case rebuilds the player and starts the track from the beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        // Releasing first also clears prepared and streaming, so nothing reads the old player
        // after this point.
        releasePlayer();
        // An index outside the playlist ends playback and the service rather than leaving the old
        // state.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset uris are relative to the playlist's folder in the app's assets; for
                // example, folder songs with uri a.mp3 opens songs/a.mp3.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                // The descriptor overload exists from Android N on. Older versions take the file
                // descriptor with its offset and length, because an asset sits inside the package
                // file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(descriptor);
                } else {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                descriptor.close();
            } else {
                // A track that the cache the activities select holds plays from its file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // If no map is found, the uri itself becomes the data source.
                boolean cached = cache != null && cache.isCached(currentItem.uri);
                player.setDataSource(cached ? cache.getPath(currentItem.uri) : currentItem.uri);
                // A non-http uri that is not cached, such as a file path, does not count as
                // streaming.
                streaming = !cached && currentItem.hasUrl();
            }
        } catch (Exception e) {
            // Any failure to open the source, a missing asset included, goes through the retries
            // in fail().
            fail();
            return;
        }
        // TRACK_CHANGED and the new title go out before preparing, so listeners learn of the track
        // even if preparation fails later.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setNowPlayingText(currentItem.title);
        setState(PlaybackState.Preparing);
        // This returns at once, and onPrepared or onError follows.
        player.prepareAsync();
    }

    private void pause() {
        // A pause in any other state, Preparing included, is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Stopping also cancels any play request that is waiting for a playlist.
        autoPlay = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no client is bound, so bound activities keep it
        // alive in the Stopped state.
        stopSelf();
    }

    private void releasePlayer() {
        prepared = false;
        streaming = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        // retryCount is not reset here; a track that prepares after a failure keeps its count
        // until the next completion or manual move.
        setState(PlaybackState.Playing);
    }

    /** Moves on as the repeat mode says; with shuffle on, a repeated list is shuffled again. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        retryCount = 0;
        int index = playlist.getCurrentIndex();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Example with 5 items: at index 2, ONE_TRACK replays 2, and any other mode goes on to 3.
        // At index 4, ALL_TRACKS goes to 0 (reshuffling first when shuffle is on), and OFF stops.
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(index);
        } else if (index + 1 < playlist.size()) {
            startTrack(index + 1);
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
            if (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            startTrack(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Prepares the current track again until MAX_RETRIES, then stops and broadcasts the error.
    private void fail() {
        // With MAX_RETRIES at 3, a track is tried four times in all: the first attempt and three
        // retries. A null playlist skips the retries.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            startTrack(playlist.getCurrentIndex());
            return;
        }
        stop();
        // stop() runs first, so the Stopped state broadcast comes before the error.
        broadcastError(currentItem.title);
    }

    private void broadcastError(String title) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, title));
        broadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The ticker is always removed first, so a repeated Playing state cannot start a second
        // chain.
        handler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        if (state == PlaybackState.Stopped) {
            // Passing true also removes the notification.
            stopForeground(true);
        } else {
            // Repeated calls with the same id update the notification in place.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes an empty string, so the broadcasts and the notification title never carry
        // null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        // Tapping the notification opens the app's launch activity. The middle action follows the
        // state, so a paused track shows play and any other state shows pause.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_IMMUTABLE))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), control(ACTION_PREVIOUS));
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play), control(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause), control(ACTION_PAUSE));
        }
        return builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop), control(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), control(ACTION_NEXT))
                .build();
    }

    private PendingIntent control(String action) {
        // All controls use request code 0, but their intents differ in action, so each one gets
        // its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // This replaces the playlist without touching the player, so the loaded track keeps
        // playing until the next startTrack.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int millis) {
        // Seeking is ignored before preparation. The position is broadcast at once rather than on
        // the next tick.
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, or no mode set, repeat reads as OFF.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // With no playlist the mode is dropped, not kept for the next playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** False drops a play request that waits for its playlist to be loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
