/*
 * Runs every test once for each album activity named in the manifest. Each test goes from the
 * launcher to the album screen, and after each user action it calls services.run() so that
 * whatever the action asked of the ServiceHost is done before the test checks anything. A local
 * HttpServer, started before each test and stopped after it, answers every track request. The
 * ListResources shadow appends to each album's track arrays a list entry that points at that
 * server. Playing, caching, sharing, sounds, refreshing and the track menu are then checked
 * through the screen's views, menus, toasts and dialogs.
 */
package com.lorrerel.rashed_almajid2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The jobs of every album screen that the manifest declares, run from the launcher. The test stands
 * in for the system: it starts and binds the services that a screen asks for, plays any data source,
 * and serves remote tracks and a live stream's status page on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AlbumJobsTest.ListResources.class)
public class AlbumJobsTest {
    /**
     * The prefix of the app's service action names.
     */
    private static final String P = "com.lorrerel.rashed_almajid2.";
    /**
     * The bytes served for every track; tests compare downloaded files with its length.
     */
    private static final byte[] TRACK = new byte[4096];

    /**
     * Named "{0}" so that each run carries its album's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> albums() throws Exception {
        List<Object[]> albums = new ArrayList<>();
        // Matches declarations such as <activity android:name=".Audio3" and takes "Audio3".
        Matcher declared = Pattern.compile("<activity\\s+android:name=\"\\.(Audio\\d+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), UTF_8));
        while (declared.find()) {
            albums.add(new Object[] {declared.group(1)});
        }
        return albums;
    }

    /** An album's track arrays with a list, an M3U file on the test's server, after its own tracks. */
    @Implements(Resources.class)
    public static class ListResources extends ShadowResources {
        /**
         * Set in setUp, because the server's port is only known once it is bound.
         */
        static String listUrl;
        @RealObject
        private Resources resources;

        @ForType(Resources.class)
        interface Bundled {
            @Direct
            String[] getStringArray(int id);
        }

        @Implementation
        protected String[] getStringArray(int id) {
            String[] bundled = Reflector.reflector(Bundled.class, resources).getStringArray(id);
            String name = resources.getResourceEntryName(id);
            // Only an album's four track arrays get the extra entry; each gets one, so the entries
            // stay aligned by index.
            if (!name.matches("Audio\\d+_track_(files|titles|descriptions|types)")) {
                return bundled;
            }
            String[] arrays = Arrays.copyOf(bundled, bundled.length + 1);
            // The files array gets the list's address, the types array gets "list", and titles and
            // descriptions get a placeholder that the list's contents replace on expansion.
            arrays[bundled.length] = name.endsWith("files") ? listUrl : name.endsWith("types") ? "list" : "The server's list";
            return arrays;
        }
    }

    private final String album;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost services = new ServiceHost();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Activity screen;

    public AlbumJobsTest(String album) {
        this.album = album;
    }

    @Before
    public void setUp() throws Exception {
        // Every data source reports 60000 ms, which the player shows as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // AsyncTasks run at once on the calling thread, so a lookup finishes within the action
        // that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/7.html" answers with a live stream's status page, and "/list.m3u" with a one-entry
            // list whose relative "remote.mp3" resolves against the list's address. Every other
            // path gets TRACK.
            byte[] body = path.equals("/7.html") ? "<html><body>3,1,9,50,2,128,Song on air</body></html>".getBytes(UTF_8)
                    : path.equals("/list.m3u") ? "#EXTM3U\n#EXTINF:1,Remote track\nremote.mp3\n".getBytes(UTF_8) : TRACK;
            // Reference equality tells TRACK apart from the text bodies.
            exchange.getResponseHeaders().set("Content-Type", body == TRACK ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ListResources.listUrl = base + "/list.m3u";
        // The screens start and bind these services by these actions, and the host answers as the
        // system would.
        services.bindable(AudioService.class, "audio.action.START", "audio.action.PLAY");
        services.bindable(AudioCacheService.class, "AudioCache.action.START");
    }

    /** Closes every screen and service, so that none is left to hear the next test's broadcasts. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> opened : screens) {
            // Paused, stopped and destroyed in that order, as the system would close them.
            opened.pause().stop().destroy();
        }
        for (Service service : services.running.values()) {
            // Called directly, since the host only keeps the instances it created.
            service.onDestroy();
        }
        // The adapter reads this shared cache by name, so it is cleared for the next test.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Opens the album as a user does: its title on the launcher, tapped; its manager has not yet answered. */
    private Activity launch() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's album list is the first child of its content view.
        ListView albums = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int i = 0;
        // Walks the list until the album's title is found.
        while (!string(album + "_activity_title").contentEquals((CharSequence) albums.getItemAtPosition(i))) {
            i++;
        }
        albums.performItemClick(null, i, 0);
        // The screen is built from the launcher's intent, so it sees the same extras as after a
        // real tap.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup());
        screen = screens.get(screens.size() - 1).get();
        return screen;
    }

    private Activity open() throws Exception {
        launch();
        // Unlike launch(), lets the playlist manager answer, so the rows are there.
        services.run();
        return screen;
    }

    /** Saves the album's playlist file with a remote track and a live stream on the test's server. */
    private void saveRemotePlaylist() throws Exception {
        // The id joins the album name with the album's number taken after "Audio", for example
        // "Audio3" gives "3".
        String id = album + "/playlist_1007913_841869_" + album.substring(5);
        // Two tracks, a remote file of type URL and a live stream of type LIVE_STREAM, are saved
        // under album + "_playlist.json", which the next open loads instead of expanding.
        Playlist playlist = new Playlist.PlaylistExpander(id, album).expand(
                new String[] {base + "/remote.mp3", base + "/live"}, new String[] {"Remote track", "Live stream"},
                new String[] {"A track on the server", "A stream on the server"}, new String[] {"URL", "LIVE_STREAM"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, album + "_playlist.json");
    }

    private String string(String name) {
        // Looked up by name because each album has its own resources.
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    /** The album's titles, the list's last: it holds one track. */
    private String[] titles() {
        // Includes the list entry that ListResources appends, so the last index is the remote
        // track's row after expansion.
        return app.getResources().getStringArray(app.getResources().getIdentifier(album + "_track_titles", "array",
                app.getPackageName()));
    }

    private AudioService audioService() {
        return (AudioService) services.running.get(AudioService.class.getName());
    }

    private RecyclerView list() {
        // Measured and laid out so that rows exist; without this, findViewByPosition returns null.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private String rowTitle(int position) {
        View row = list().getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run();
    }

    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        // Created and then prepared, as the system does, so that checked states are set.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(int option) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(option));
        services.run();
    }

    /** Long-presses a row: its context menu. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Calls the row's listener, PlaylistAdapter's onCreateContextMenu, which also adds the
        // screen's own entries.
        list().getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        return menu;
    }

    private List<String> offered(int position) {
        List<String> titles = new ArrayList<>();
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and chooses the context menu's item with this title. */
    private void chooseForRow(int position, int title) throws Exception {
        pickForRow(position, title);
        services.run();
    }

    /** The same, with nothing that the choice starts yet run. */
    private void pickForRow(int position, int title) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title text; an entry that is not offered fails the test.
            if (app.getString(title).contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no \"" + app.getString(title) + "\" for row " + position);
    }

    private TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private Intent sent() {
        // The next started activity has to be a share; taking it also removes it for the next
        // check.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    @Test
    public void opensWithItsTracksExpandedAndThenLoadsWhatWasSaved() throws Exception {
        // The first open has nothing saved, so it expands the bundled tracks, the list becoming
        // "Remote track" in the last row. After a save, the next open loads the file and starts no
        // expansion.
        open();
        String[] titles = titles();
        assertEquals(string(album + "_activity_title"), screen.getTitle().toString());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], rowTitle(0));
        assertEquals("Remote track", rowTitle(titles.length - 1));
        assertTrue(services.started.contains(P + album + ".PlaylistManager.action.EXPAND"));
        saveRemotePlaylist();
        // Cleared so that only the second open's starts are checked.
        services.started.clear();
        open();
        assertEquals("Live stream", rowTitle(1));
        assertFalse(services.started.contains(P + album + ".PlaylistManager.action.EXPAND"));
        // Home goes back to the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skippingBeforeThePlaylistIsThereIsToldAsNoPlaylist() throws Exception {
        // Without services.run() the manager has not answered yet, so skipping finds no playlist.
        launch().findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsPausesSkipsSeeksAndStops() throws Exception {
        open();
        String[] titles = titles();
        list().getLayoutManager().findViewByPosition(0).performClick();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
        assertEquals(titles[0], text(R.id.track_title));
        // The 60000 ms from setUp, formatted.
        assertEquals("1:00", text(R.id.time_total));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService().getState());
        // While paused, the current time blinks: after 500 ms its visibility has changed.
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(titles[1], audioService().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], audioService().getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A seek to 30000 ms from the user shows "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        services.run();
        assertEquals("0:30", text(R.id.time_current));
        choose(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audioService().getState());
    }

    @Test
    public void anAlbumOpenedAgainGoesOnFromTheTrackThatIsPlaying() throws Exception {
        open();
        list().getLayoutManager().findViewByPosition(0).performClick();
        services.run();
        click(R.id.next);
        // The reopened screen keeps the service's current track, so next goes on from it rather
        // than from the first track.
        open();
        click(R.id.next);
        assertEquals("Remote track", audioService().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreToldAndRemembered() throws Exception {
        open();
        // Each toggle is told by a toast; the reopened screen's menu shows both modes as checked.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        choose(R.id.repeat_mode_all);
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void showsTheTagsOfATrackAndTheStatusOfALiveStream() throws Exception {
        open();
        // Row 0 is a bundled track, so the dialog shows its tag's title and an artist line.
        chooseForRow(0, R.string.audio_context_menu_track_info);
        assertEquals(titles()[0], dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.artist_text).isShown());
        saveRemotePlaylist();
        open();
        // After the save, row 1 is the live stream; its dialog takes the song and the online
        // status from the server's status page.
        chooseForRow(1, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).getText().toString().endsWith("Song on air"));
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void aLookupStillGoingWhenTheScreenTurnsLeavesTheScreenWorking() throws Exception {
        open();
        // Drops the lookup, so it is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        pickForRow(0, R.string.audio_context_menu_track_info);
        // Recreated as on a turn of the screen; the lookup then runs against the new screen, which
        // must still show its rows.
        screen = screens.get(screens.size() - 1).recreate().get();
        // The system shows the dialog that was open again, which Robolectric leaves to the test.
        screen.showDialog(3);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services.run();
        assertEquals(titles()[0], rowTitle(0));
    }

    @Test
    public void aLookupWithNothingToLookUpIsToldAsFailed() throws Exception {
        // Showing the info dialog with no row picked first has nothing to look up.
        open().showDialog(3);
        services.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackWithItsAddressAndWhatIsPlaying() throws Exception {
        open();
        // The last row is the remote track; its share carries its title and address.
        chooseForRow(titles().length - 1, R.string.audio_context_menu_share);
        String text = sent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Remote track") && text.contains(base + "/remote.mp3"));
        choose(R.id.share);
        // listening_to with an empty argument gives the text that the share of what is playing
        // starts with.
        assertTrue(sent().getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "")));
    }

    private void allowWriteSettings(int mode) {
        // Switches the app-op that governs writing system settings; the test first refuses it,
        // then allows it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsANotificationSoundOnceWritingSettingsIsAllowed() throws Exception {
        open();
        // Refused at first, so setting the sound has to send the user to the settings page.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Confirms the dialog that the notification sound entry opens.
        chooseForRow(titles().length - 1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        services.run();
        Intent settings;
        do {
            // Passes over the started activities that have no action until the settings request
            // comes.
            settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (settings.getAction() == null);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The result arrives once writing is allowed, and the screen then goes on to set the
        // sound.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        services.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusesASoundWithoutStorageOrForALiveStream() throws Exception {
        saveRemotePlaylist();
        open();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 1 is the live stream, which cannot become a sound.
        chooseForRow(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Unmounted storage refuses even a bundled track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        chooseForRow(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistFromItsTracksAndSavesIt() throws Exception {
        saveRemotePlaylist();
        open();
        assertEquals("Live stream", rowTitle(1));
        services.started.clear();
        // The expansion runs from the bundled tracks, so row 1 shows the bundled title again and
        // stays that way after reopening, because the result is saved.
        choose(R.id.refresh);
        assertEquals(P + album + ".PlaylistManager.action.EXPAND", services.started.get(0));
        assertEquals(titles()[1], rowTitle(1));
        open();
        assertEquals(titles()[1], rowTitle(1));
    }

    @Test
    public void downloadsARemoteTrackIntoTheCacheAndPlaysIt() throws Exception {
        open();
        // Downloads into the cache, and the whole TRACK lands in the cache file before the track
        // plays.
        chooseForRow(titles().length - 1, R.string.audio_context_menu_download);
        AudioCacheService cache = (AudioCacheService) services.running.get(AudioCacheService.class.getName());
        String url = base + "/remote.mp3";
        File file = new File(cache.getFilePath(url));
        assertTrue(cache.getCacheItem(url).downloaded);
        assertEquals(TRACK.length, file.length());
        assertEquals("Remote track", audioService().getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
        // The row's description ends with the track's cache state in lower case.
        View row = list().getLayoutManager().findViewByPosition(titles().length - 1);
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().endsWith(
                "(" + cache.getCacheItem(url).state.name().toLowerCase() + ")"));
        // With its file gone, the item counts as not downloaded once the screen is opened again.
        file.delete();
        open();
        assertFalse(cache.getCacheItem(url).downloaded);
    }

    @Test
    public void theTrackMenuOffersTheCacheAndPlaybackEntriesThatFitTheTracksState() throws Exception {
        open();
        int remote = titles().length - 1;
        // Queueing downloads the track without playing it.
        chooseForRow(remote, R.string.audio_context_menu_queue_download);
        AudioCacheService cache = (AudioCacheService) services.running.get(AudioCacheService.class.getName());
        File file = new File(cache.getFilePath(base + "/remote.mp3"));
        assertEquals(TRACK.length, file.length());
        assertNotEquals(AudioService.PlaybackState.Playing, audioService().getState());
        // A cached track offers playing the cached copy and no longer offers queueing.
        List<String> offered = offered(remote);
        assertTrue(offered.contains(app.getString(R.string.audio_context_menu_play_cached)));
        assertFalse(offered.contains(app.getString(R.string.audio_context_menu_queue_download)));
        chooseForRow(remote, R.string.audio_context_menu_delete_cache);
        assertFalse(file.exists());
        // Tapping row 0 makes it current, so its menu offers pause and stop.
        list().getLayoutManager().findViewByPosition(0).performClick();
        services.run();
        assertTrue(offered(0).containsAll(Arrays.asList(app.getString(R.string.audio_context_menu_pause),
                app.getString(R.string.audio_context_menu_stop))));
    }
}
