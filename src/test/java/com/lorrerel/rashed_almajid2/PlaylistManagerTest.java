/*
 * Runs Audio567786_PlaylistManager, or a subclass that adds a remote M3U list, as a started
 * service and checks the local broadcasts it sends for SAVE, LOAD and EXPAND commands. It also
 * checks the status and current playlist the manager keeps in static state. The helper run polls
 * because the manager's work may complete on another thread: it sleeps and idles the main looper
 * until the expected number of broadcasts has arrived. Each save or expand test first sets the
 * current playlist through the static setter. The expand test serves the list from an in-process
 * HTTP server and then stops it to make the same expand fail.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.action.";
    private static final String BROADCAST = "com.lorrerel.rashed_almajid2.Audio567786.PlaylistManager.broadcast.";
    /**
     * Extras use a prefix without the album segment, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.lorrerel.rashed_almajid2.PlaylistManager.extra.";
    private static final String ID = "Audio567786/playlist_1007913_841869_567786";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    /** The album's manager, with a list (an M3U file at listUrl) after the album's bundled tracks. */
    public static class ListManager extends Audio567786_PlaylistManager {
        /**
         * Static because Robolectric constructs the service itself, so the URL has to be set
         * before the service is built.
         */
        static String listUrl;

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // Every string array gains one element: the files array gets listUrl, the types array
            // "list", and the titles and descriptions "Remote". The album's two bundled tracks
            // thus become three entries, the last being the list.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    final String[] bundled = base.getStringArray(id);
                    final String[] arrays = Arrays.copyOf(bundled, bundled.length + 1);
                    arrays[bundled.length] = id == R.array.Audio567786_track_files ? listUrl
                            : id == R.array.Audio567786_track_types ? "list" : "Remote";
                    return arrays;
                }
            };
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the manager with the intent and waits for its next broadcast. */
    private Intent run(Class<? extends Audio567786_PlaylistManager> manager, Intent intent, int broadcastCount) throws Exception {
        // Counts only broadcasts sent after this start, so earlier commands in the same test do
        // not satisfy the wait.
        final int before = broadcasts.size();
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        // Waits at most 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && broadcasts.size() < before + broadcastCount; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Requires the exact count, so a surplus broadcast fails too. The last broadcast is
        // returned.
        assertEquals(before + broadcastCount, broadcasts.size());
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * maxAge is in milliseconds.
     */
    private Intent load(String filename, long maxAge) throws Exception {
        return run(Audio567786_PlaylistManager.class, new Intent(ACTION + "LOAD")
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), 1);
    }

    /**
     * With SAVE_AFTER_EXPANDING a successful expand sends PLAYLIST_EXPANDED and then
     * PLAYLIST_SAVED, which is why the expand test waits for two broadcasts.
     */
    private Intent expandIntent() {
        return new Intent(ACTION + "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio567786_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio567786_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio567786_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio567786_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio567786_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist bundled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio567786_track_files, R.array.Audio567786_track_titles,
                R.array.Audio567786_track_descriptions, R.array.Audio567786_track_types);
        // The fixed id and ALL_TRACKS repeat mode are what the load test checks after a round trip
        // through the file.
        expander.id = ID;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return expander.build();
    }

    @Test
    public void loadsWhatItSaved() throws Exception {
        Playlist saved = bundled();
        // A non-zero current index checks that the position is saved and restored.
        saved.setCurrentIndex(1);
        Audio567786_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(BROADCAST + "PLAYLIST_SAVED",
                run(Audio567786_PlaylistManager.class, new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"), 1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio567786_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Cleared so that the following load must rebuild the playlist from the file.
        Audio567786_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of one day, 86,400,000 ms, which the fresh file is well within.
        Intent loaded = load("saved.json", 86400000L);
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio567786_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
        Playlist playlist = Audio567786_PlaylistManager.getCurrentPlaylist();
        assertTrue(playlist.hasSameOrder(saved));
        // The folder matches the part of the id before the slash.
        assertEquals("Audio567786", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Album 567786, track 2", playlist.getCurrentItem().description);
    }

    @Test
    public void reportsStaleMissingAndUnreadableFiles() throws Exception {
        Audio567786_PlaylistManager.setCurrentPlaylist(bundled());
        run(Audio567786_PlaylistManager.class, new Intent(ACTION + "SAVE").putExtra(EXTRA + "FILENAME", "old.json"), 1);
        // Sleeps 20 ms so the saved file is older than the 1 ms maximum age used next.
        Thread.sleep(20);
        Intent stale = load("old.json", 1);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        assertEquals("NOT_FOUND", load("missing.json", 0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio567786_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Truncated JSON, so the file exists but cannot be parsed.
        Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "{\"savedAt\":".getBytes(StandardCharsets.UTF_8));
        assertEquals("ERROR_LOADING", load("broken.json", 0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheTrackArraysWithTheirListsAndSaves() throws Exception {
        // Port 0 binds to any free port, which is then read back to build the host URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/list.m3u", exchange -> {
            // The first entry is an absolute URL titled by its EXTINF line. The blank line is
            // skipped, and the relative "two.mp3" is expected to resolve against the list's URL.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Remote one\n" + host + "/one.mp3\n\ntwo.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ListManager.listUrl = host + "/list.m3u";
            Audio567786_PlaylistManager.setCurrentPlaylist(bundled());
            Intent expanded = run(ListManager.class, expandIntent(), 2);
            assertEquals(BROADCAST + "PLAYLIST_SAVED", expanded.getAction());
            assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
            Playlist playlist = Audio567786_PlaylistManager.getCurrentPlaylist();
            // Four items: the two bundled tracks plus the two from the list, which replaced the
            // list entry.
            assertEquals(4, playlist.size());
            // Bundled entries keep their file names, so index 1 is "track_2.mp3".
            assertEquals("track_2.mp3", playlist.getUri(1));
            assertEquals("Remote one", playlist.getItem(2).title);
            assertEquals(host + "/two.mp3", playlist.getUri(3));
            assertTrue(playlist.getItem(3).isDownloadable());
            assertEquals(PlaylistStatus.SAVED, Audio567786_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
            // Only ListManager's resources contain a "list" type, so only its arrays count as
            // expandable. The application context's bundled arrays do not.
            assertTrue(Playlist.isExpandable(Robolectric.buildService(ListManager.class).create().get(),
                    R.array.Audio567786_track_types, R.array.Audio567786_track_files));
            assertFalse(Playlist.isExpandable(context, R.array.Audio567786_track_types, R.array.Audio567786_track_files));
        } finally {
            server.stop(0);
        }

        // The server is stopped, so fetching the list fails. A single broadcast reports
        // ERROR_EXPANDING, without a FILENAME extra because nothing was saved.
        Intent failed = run(ListManager.class, expandIntent(), 1);
        assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));
        assertNull(failed.getStringExtra(EXTRA + "FILENAME"));
    }
}
