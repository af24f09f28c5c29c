/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, next,
 * previous and stop actions, then idling the main looper so posted work and fake media-player
 * callbacks run. A local receiver set up in setUp turns each broadcast into one string: the state
 * name, the now-playing text, the error message, or "track" for a track change. The tests can
 * therefore assert the exact sequence. Every media source is registered with ShadowMediaPlayer
 * before playback, so preparing succeeds with a 5000 ms duration, and playToEnd advances the
 * looper clock past that length to make a track finish. Each test gives the service its playlist
 * before the first play, except the tests whose play intent carries a pending load intent.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.lorrerel.rashed_almajid2.";
    /**
     * Length in milliseconds given to every fake media source. playToEnd idles 500 ms beyond it so
     * that completion has fired by the time it returns.
     */
    private static final int DURATION = 5000;

    /**
     * Appended on the main looper in arrival order. Assertions compare whole sequences, so one
     * extra or missing broadcast fails a test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // A filter accepts an intent only if it lists every category the intent carries, so adding
        // the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // STATE_CHANGED yields the state extra, NOW_PLAYING_TEXT_CHANGED the text and
                // ERROR the message. Anything else reaching here through the filter, which can
                // only be TRACK_CHANGED, is recorded as the literal "track".
                broadcasts.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE")
                        : action.endsWith("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT")
                        : action.endsWith("ERROR") ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE") : "track");
            }
        }, filter);
        // The service is only created, not started. Commands come through send, so each
        // onStartCommand runs synchronously on the test thread.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** A playlist of files that MediaPlayer knows, named t0, t1, ... */
    private static Playlist playlist(int size) {
        // Item i gets path /music/ti.mp3 and title ti, so size 3 gives t0, t1 and t2.
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "/music/t" + i + ".mp3";
            titles[i] = "t" + i;
            types[i] = "FILE";
            // Each path is registered with DURATION and no preparation delay, so preparing it
            // completes on the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // Titles are passed twice, serving as the descriptions as well, and every item is typed
        // FILE.
        return new Playlist.PlaylistExpander("Audio567791/playlist", "Album").expand(files, titles, titles, types).build();
    }

    /**
     * A negative index sends no TRACK_INDEX extra, which is how pause, next, previous and stop are
     * sent.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        if (index >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        }
        // Flags 0 and startId 1. The idle that follows runs everything the command posted,
        // including its broadcasts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        // Advances the looper clock rather than waiting in real time: 5500 ms for a 5000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 500));
    }

    @Test
    public void playsPausesResumesAndStopsTheAlbumsAssetsBroadcastingItsState() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Builds the album from its resource arrays. Only track_2's asset is registered below, so
        // index 1 is the only item that can be played.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio567791/playlist";
        Playlist album = expander.fromResources(context, R.array.Audio567791_track_files, R.array.Audio567791_track_titles,
                R.array.Audio567791_track_descriptions, R.array.Audio567791_track_types).build();
        // This source is keyed on the asset's file descriptor rather than on a path string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context.getAssets().openFd("Audio567791/track_2.mp3")),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service.setPlaylist(album);
        send(service.getPlayAction(), 1);
        assertEquals(album.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Pausing and then playing the same index resumes. The expected list shows only "Paused"
        // and "Playing" here, with no second "track" or "Preparing".
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        assertEquals(DURATION, service.getDuration());
        send(service.getStopAction(), -1);
        // Expected order: the track change, the now-playing text "Track 2", then Preparing and
        // Playing, then Paused, Playing and Stopped.
        assertEquals(Arrays.asList("track", "Track 2", "Preparing", "Playing", "Paused", "Playing", "Stopped"), broadcasts);
        // Stopping must also leave the foreground state that playing entered.
        assertEquals(true, shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        service.setPlaylist(playlist(3));
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals("t1", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("t0", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        service.setPlaylist(playlist(2));
        send(service.getPlayAction(), 0);
        // No repeat mode has been set yet, and the end of t0 moves playback on to t1.
        playToEnd();
        assertEquals("t1", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the end of t1 replays t1.
        playToEnd();
        assertEquals("t1", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps to t0, and playback continues.
        playToEnd();
        assertEquals("t0", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track (t1) stops playback instead of wrapping.
        send(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void shuffleShufflesARepeatedListAgain() {
        Playlist playlist = playlist(12);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        // Starts on the last of 12 tracks so that the next completion wraps the list.
        send(service.getPlayAction(), 11);
        List<String> before = titles(playlist);
        playToEnd();
        // After the wrap, the playlist's own order has changed, so the list was shuffled again
        // rather than replayed in the same order.
        assertNotEquals(before, titles(playlist));
        // Playback restarts at index 0 of the new order.
        assertEquals(playlist.getItem(0), service.getCurrentItem());
    }

    /**
     * Reads the titles in the playlist's current order, which shuffling rearranges.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void aCachedTrackPlaysFromItsFileAndAnotherStreams() {
        String cachedUrl = "http://localhost/cached.mp3";
        String url = "http://localhost/other.mp3";
        // The cache map lives in static state under "audio_cache.dat". The test's last statement
        // puts null back so later tests do not see this entry.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(cachedUrl, "cached.mp3");
        // Marks the first URL as already downloaded to the local name "cached.mp3". The second URL
        // has no cache entry.
        cache.setDownloaded(cachedUrl, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // The cached track is registered under its local path and the other under its URL. Each
        // source is therefore only playable the way the test expects it to be opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(cachedUrl)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service.setPlaylist(new Playlist.PlaylistExpander("Audio567791/playlist", "Album").expand(new String[] {cachedUrl, url},
                new String[] {"cached", "other"}, new String[] {"", ""}, new String[] {"URL", "URL"}).build());
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // The downloaded track plays from its file, so the service does not report streaming.
        // After next, the uncached URL must stream.
        assertEquals(false, service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(true, service.isStreaming());
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    @Test
    public void aTrackThatFailsIsRetriedThenReportedAsAnError() {
        Playlist playlist = playlist(1);
        // Makes opening t0's source throw an IOException on every attempt.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).uri), new IOException("unreadable"));
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Whatever retries occur, the service ends Stopped and the last broadcast is the error
        // text built from the track title.
        assertEquals("Unable to play t0", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void eachTrackThatBreaksOffIsRetriedAsOftenAsTheFirst() {
        Playlist playlist = playlist(2);
        for (int i = 0; i < 2; i++) {
            ShadowMediaPlayer.MediaInfo breaksOff = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            // Both tracks report a media error 1000 ms into playback, with what 1 and extra 0.
            breaksOff.scheduleErrorAtOffset(1000, 1, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).uri), breaksOff);
        }
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        playToEnd();
        // The first track is prepared four times in total before it is given up.
        assertEquals(4, broadcasts.stream().filter("Preparing"::equals).count());
        // Cleared so that the next count covers only t1.
        broadcasts.clear();
        send(service.getNextAction(), -1);
        playToEnd();
        // The second track gets the same four attempts, so the count starts over for each track
        // rather than being used up by the first.
        assertEquals(4, broadcasts.stream().filter("Preparing"::equals).count());
        assertEquals("Unable to play t1", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aTrackOfAnotherPlaylistPlaysOnceItsManagerHasLoadedIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Saves a two-item playlist with the id "Audio567791/playlist" for the manager to load.
        new Playlist.PlaylistLoader(playlist(2)).save(context, "Audio567791_playlist.json");
        Intent load = Audio567791_PlaylistManager.createLoadIntent(context, "Audio567791_playlist.json");
        playThenLoad(load);
        // The loaded playlist replaces the empty one, and the pending index 1 (title t1) is the
        // track that plays.
        assertEquals("Audio567791/playlist", service.getPlaylist().id);
        assertEquals("t1", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aPendingPlayWhosePlaylistCannotBeLoadedIsReportedAsAnError() {
        playThenLoad(Audio567791_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "missing.json"));
        // No file exists, so no playlist is ever set. The error still names t1 because the play
        // intent carried that title.
        assertEquals(null, service.getPlaylist());
        assertEquals("Unable to play t1", broadcasts.get(broadcasts.size() - 1));
    }

    /** Plays track t1 of the album's playlist, which the album's manager loads first. */
    private void playThenLoad(Intent load) {
        Context context = RuntimeEnvironment.getApplication();
        // The play intent names the track, playlist id, manager action prefix and title, and wraps
        // the load intent in an immutable PendingIntent for the service to send, since no playlist
        // is set.
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio567791/playlist")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio567791_PlaylistManager.getActionPrefix())
                .putExtra(PREFIX + "extra.TITLE", "t1")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Sending the pending intent is recorded by Robolectric as a started service. Its
        // onHandleIntent is then run here directly instead of on a worker thread.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Audio567791_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
        // Delivers the manager's broadcast to the service, which then plays or reports the error.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
