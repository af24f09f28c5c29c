/*
 * Tests AudioCacheService end to end against a local HttpServer. The server sends a 200000-byte
 * patterned track in two writes, returns 404 for /missing.mp3 and text/html for /page.mp3, and
 * holds /slow.mp3 after its first 1000 bytes until the release latch opens. setUp registers a
 * local receiver that records cache and downloader broadcasts, then creates the service and
 * selects a cache file. Each test sends intents or calls service methods, then polls with
 * runUntil, which starts any services the app requested and idles the main looper. tearDown opens
 * the latch, stops the server, destroys every service and clears both cache names.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Tracks served on 127.0.0.1 go through AudioCacheService as the screens send them; the test stands
 * in for the system and starts each service that the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the app uses.
     */
    private static final String P = "com.lorrerel.rashed_almajid2.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * Filled with i cast to byte in setUp, so the byte-for-byte comparisons catch misplaced or
     * missing chunks.
     */
    private static final byte[] TRACK = new byte[200000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Holds /slow.mp3 mid-body so tests can act while it is DOWNLOADING; tearDown also counts it
     * down so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Incremented for every startCommand from both send and runUntil, so each delivered command
     * gets its own id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;
        // Port 0 lets the system pick a free port, and the cached thread pool keeps a blocked slow
        // response from stalling other requests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // The full length goes into the header before any body bytes, so the downloader knows
            // the total from the start.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream out = exchange.getResponseBody();
            // Flushing the first 1000 bytes separately makes at least one progress report before
            // completion, which the progress.size() > 1 assertion relies on.
            out.write(TRACK, 0, 1000);
            out.flush();
            try {
                if (path.equals("/slow.mp3"))
                    release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(TRACK, 1000, TRACK.length - 1000);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addAction(P + "AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // An intent matches a filter only if the filter lists each of its categories, so adding
        // the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectCache(CACHE);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        controller.destroy();
        for (ServiceController<?> service : running.values())
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Passes null to the static putCache for both names so the next test does not start from
        // this test's entries.
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService.putCache("other.dat", null);
    }

    /** Starts each service the app asked for, as the system would, until done holds. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // Polls for at most 10 seconds, then fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Takes the next intent the app passed to startService. A controller is created per
            // class name on first request and reused afterwards, so later commands reach the same
            // instance, as they would under the system.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<?> service = running.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // Idling runs posted main-thread work such as broadcasts, and the short sleep gives
            // the download threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private void send(String action, String url) {
        // The explicit intent carries the URL, autoplay on and an immutable PendingIntent that
        // broadcasts "play", which the first test expects as the first broadcast sent.
        controller.withIntent(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, ++startId);
    }

    /**
     * Collects one extra, passed through String.valueOf, from each recorded broadcast with the
     * given action in arrival order; an absent extra becomes "null".
     */
    private List<String> heard(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().equals(P + action))
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
        return values;
    }

    private CacheItem.CacheState state(String url) {
        // Untracked URLs read as NONE, so polling can ask about any URL without calling
        // getCacheItem on an unknown one.
        return cache.isTracked(url) ? cache.getCacheItem(url).state : CacheItem.CacheState.NONE;
    }

    @Test
    public void downloadsATrackIntoTheCacheThatASaveAndALoadKeep() throws Exception {
        String url = base + "/track.mp3";
        send("DOWNLOAD", url);
        // Also waits for the SAVED broadcast naming this cache, so the on-disk state exists before
        // the restart below.
        runUntil(() -> cache.isInCache(url) && heard("AudioCache.broadcast.SAVED", "FILENAME").contains(CACHE));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));
        List<String> progress = heard("FileDownloader.broadcast.PROGRESS", "PROGRESS_BYTES");
        assertTrue(progress.size() > 1);
        // The last progress report equals the full 200000 bytes, and the first TOTAL_BYTES matches
        // the Content-Length sent by the server.
        assertEquals(String.valueOf(TRACK.length), progress.get(progress.size() - 1));
        assertEquals(List.of(String.valueOf(TRACK.length)), heard("FileDownloader.broadcast.PROGRESS", "TOTAL_BYTES").subList(0, 1));
        String path = cache.getFilePath(url);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Destroying the service, clearing the static entry and recreating it makes the new
        // service reload CACHE from disk, which is what the same state and path checks below test.
        controller.destroy();
        AudioCacheService.putCache(CACHE, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectCache(CACHE);
        runUntil(() -> cache.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, state(url));
        assertEquals(path, cache.getFilePath(url));
        send("DOWNLOAD", url);
        // A DOWNLOAD for a URL that is already cached ends with the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedCancelledAndRefusedDownloadsEndInTheirStates() throws Exception {
        String missing = base + "/missing.mp3";
        String page = base + "/page.mp3";
        String slow = base + "/slow.mp3";
        cache.queueDownload(missing);
        cache.queueDownload(page);
        cache.queueDownload(slow);
        // By the time slow is downloading, the 404 and the text/html response have both ended in
        // ERROR.
        runUntil(() -> state(slow) == CacheItem.CacheState.DOWNLOADING);
        assertEquals(CacheItem.CacheState.ERROR, state(missing));
        assertEquals(CacheItem.CacheState.ERROR, state(page));
        cache.cancelDownload(slow);
        // Drains the pending start requests before opening the latch, so the cancellation is
        // handled before the rest of the body arrives.
        runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        runUntil(() -> state(slow) == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isInCache(slow));
        // The cancelled partial file is gone, leaving the cache directory empty.
        assertEquals(0, new File(cache.getFilePath(slow)).getParentFile().list().length);

        // With caching turned off in the default shared preferences, queueDownload refuses the URL
        // and does not track it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CacheSettings.KEY_CACHE_ENABLED, false).commit();
        assertFalse(cache.queueDownload(base + "/track.mp3"));
        assertFalse(cache.isTracked(base + "/track.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletingACachedFileRemovesItAndReportsIt() throws Exception {
        String url = base + "/track.mp3";
        String other = base + "/other.mp3";
        cache.queueDownload(url);
        cache.queueDownload(other);
        runUntil(() -> cache.isInCache(url) && cache.isInCache(other));
        String path = cache.getFilePath(url);
        send("DELETE", url);
        runUntil(() -> heard("AudioCache.broadcast.DELETED", "TO_PATH").contains(path));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(url));
        // Deleting removes the file but keeps the entry tracked, now READY.
        assertEquals(CacheItem.CacheState.READY, state(url));

        // An entry that stops counting as downloaded loses its file too, as when caching is off.
        String otherPath = cache.getFilePath(other);
        // Clearing the downloaded flag also deletes the file and broadcasts DELETED with its path.
        cache.setDownloaded(other, false);
        runUntil(() -> heard("AudioCache.broadcast.DELETED", "TO_PATH").contains(otherPath));
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheIsSwitchedIsSavedInItsOwnCache() throws Exception {
        String slow = base + "/slow.mp3";
        cache.queueDownload(slow);
        runUntil(() -> state(slow) == CacheItem.CacheState.DOWNLOADING);
        // Switching to another cache mid-download means the finished track must go to the cache
        // that was active when it was queued.
        cache.selectCache("other.dat");
        release.countDown();
        runUntil(() -> heard("AudioCache.broadcast.DOWNLOADED", "FROM_URI").contains(slow));
        assertFalse(cache.isTracked(slow));
        // Loads CACHE straight from disk through a separate AudioCacheMap to confirm that the late
        // download was recorded there with the full bytes.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, CACHE, new CancelToken());
        assertTrue(saved.isCached(slow));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(saved.getPath(slow)).toPath()));
    }
}
