/*
 * Checks the tag readers FileMetadataTask and AssetMetadataTask and the status lookup Downloads
 * against hand-built ID3 bytes and a local HttpServer. Every AsyncTask runs on one single-thread
 * executor, so reports arrive in the order the tasks were started. finish waits for that executor,
 * then idles the main looper so the UI-thread callbacks append to reports. serve sets the status,
 * body and latches that the server thread reads, which lets a test hold a request open until it
 * chooses to answer.
 */
package com.lorrerel.rashed_almajid2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * frame() picks the charset by the encoding byte it writes, so the order must follow the ID3v2
     * numbers 0 to 3; UTF_16 writes a byte order mark, as encoding 1 expects.
     */
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private final List<Object> reports = new ArrayList<>();
    private HttpServer server;
    /**
     * These fields are volatile because the HTTP handler reads them on the server's own thread.
     */
    private volatile int status = 200;
    private volatile byte[] body;
    private volatile CountDownLatch asked;
    private volatile CountDownLatch answer;

    private final LoadListener listener = reports::add;
    private final Downloads.DownloadCallback callback = new Downloads.DownloadCallback() {
        @Override
        public void onResult(AudioResult result) {
            reports.add(result);
        }

        @Override
        public void onError(String html, int code) {
            reports.add(html + " " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 lets the system choose a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                asked.countDown();
                // serve leaves answer at count zero, so this returns at once unless a test has
                // swapped in a closed latch.
                answer.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // An empty body sends length 0, which HttpServer treats as a chunked response rather
            // than no body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A default response means asked and answer are never null when the first request arrives.
        serve(200, "");
    }

    @After
    public void tearDown() {
        server.stop(0);
        background.shutdownNow();
    }

    @Test
    public void tagsAreReadFromFilesUrlsAndAssets() throws Exception {
        byte[] v23 = mp3(tag(3, frame(3, "TIT2", 0, "Title"), frame(3, "TPE1", 1, "Artïst"), frame(3, "TALB", 0, "Album"),
                frame(3, "TYER", 0, "2001")));
        // The 201-byte COMM frame comes first, so text frames must be found after skipping it; in
        // v2.4 its size is written 7 bits per byte as 0,0,1,73. No TALB frame is written, which
        // yields a null album.
        byte[] v24 = mp3(tag(4, frame(4, "COMM", 0, "x".repeat(200)), frame(4, "TIT2", 3, "Titlé"), frame(4, "TPE1", 2, "Artist"),
                frame(4, "TDRC", 0, "2004")));
        byte[] v22 = mp3(tag(2, frame(2, "TT2", 0, "Title"), frame(2, "TAL", 0, "Album"), frame(2, "TYE", 0, "1999")));
        // A tag made of no bytes gives sound followed by a 128-byte v1 tag, with no v2 tag in
        // front.
        byte[] v1 = concat(mp3(new byte[0]), v1Tag("Title", "Artist", "Album", "1980"));
        for (byte[] file : Arrays.asList(v23, v24, v22, v1, mp3(new byte[0]))) {
            new FileMetadataTask(listener).execute(write(file).getPath());
        }
        serve(200, v1);
        // The same v1 bytes are served over HTTP and must give the same fields as the file.
        new FileMetadataTask(listener).execute(url("/a.mp3"));
        new AssetMetadataTask(listener).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio567797/track_1.mp3"));
        finish();

        assertEquals(Arrays.asList("Title|Artïst|Album|2001", "Titlé|Artist|null|2004", "Title|null|Album|1999",
                "Title|Artist|Album|1980", null, "Title|Artist|Album|1980", "Silence|Placeholder Artist|Placeholder Album|2024"),
                tags());
    }

    @Test
    public void streamStatusPageGivesItsFigures() throws Exception {
        // The first six comma-separated figures are mapped out of order (12 is current listeners,
        // 1 is status, 9 is unique listeners), and the rest of the line, commas included, becomes
        // the title.
        serve(200, "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        new Downloads(callback).execute(url("/;stream.mp3"));
        finish();

        assertEquals(1, reports.size());
        AudioResult result = (AudioResult) reports.get(0);
        assertEquals(Arrays.asList(1, 12, 9, 40, 100, 128), Arrays.asList(result.status, result.currentListeners,
                result.uniqueListeners, result.peakListeners, result.maxListeners, result.bitrate));
        assertEquals("Artist - Song, live", result.getTitle());
    }

    @Test
    public void pageThatIsNoStatusPageIsReportedAsBadHtml() throws Exception {
        String stream = url("/stream");
        serve(200, "<html><body>Welcome</body></html>");
        new Downloads(callback).execute(stream);
        finish();
        serve(404, "<html><body>1,1,1,1,1,1,x</body></html>");
        new Downloads(callback).execute(stream);
        finish();

        // Each failed lookup reports an error and then an empty result; a 404 counts as failed
        // even when its body holds valid figures.
        assertEquals(Arrays.asList(stream + " -3", AudioResult.empty(), stream + " 404", AudioResult.empty()), reports);
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        serve(200, "<html><body>12,1,40,100,9,128,Song</body></html>");
        // A closed answer latch keeps the handler waiting, and the wait on asked makes sure the
        // request reached the server before cancel.
        answer = new CountDownLatch(1);
        Downloads task = new Downloads(callback);
        task.execute(url("/"));
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        answer.countDown();
        finish();

        assertEquals(0, reports.size());
    }

    /** Waits for the lookups' background work, then runs their reports on the UI thread. */
    private void finish() throws Exception {
        // The no-op queues behind every started task on the single thread, so get returns once
        // they are done or throws after 10 seconds.
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void serve(int status, Object body) {
        this.status = status;
        // Any body that is neither a byte array nor a String throws ClassCastException.
        this.body = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
        asked = new CountDownLatch(1);
        answer = new CountDownLatch(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> tags() {
        List<String> tags = new ArrayList<>();
        for (Object report : reports) {
            TrackInfo info = (TrackInfo) report;
            // Missing fields appear as the text null through string concatenation, while a null
            // report stays a null entry.
            tags.add(info == null ? null : info.title + "|" + info.artist + "|" + info.album + "|" + info.year);
        }
        return tags;
    }

    private File write(byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A tag, then a few bytes of sound that hold no tag. */
    private static byte[] mp3(byte[] tag) {
        byte[] sound = new byte[300];
        Arrays.fill(sound, (byte) 0x55);
        return concat(tag, sound);
    }

    private static byte[] tag(int version, byte[]... frames) {
        // Ten zero bytes follow the frames as padding, and the header size counts frames plus
        // padding, 7 bits per byte.
        byte[] body = concat(concat(frames), new byte[10]);
        return concat(new byte[] {'I', 'D', '3', (byte) version, 0, 0}, size(body.length, 4, 7), body);
    }

    private static byte[] frame(int version, String id, int encoding, String text) {
        byte[] body = concat(new byte[] {(byte) encoding}, text.getBytes(ENCODINGS[encoding]));
        // v2.2 takes a 3-byte size of 8-bit bytes, v2.3 a 4-byte size of 8-bit bytes, and v2.4 4
        // bytes of 7 bits; for every version after v2.2, two zero flag bytes follow.
        byte[] size = size(body.length, version == 2 ? 3 : 4, version == 4 ? 7 : 8);
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size, new byte[version == 2 ? 0 : 2], body);
    }

    private static byte[] v1Tag(String title, String artist, String album, String year) {
        byte[] tag = new byte[128];
        int at = 0;
        for (String field : new String[] {"TAG", title, artist, album, year}) {
            byte[] bytes = field.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(bytes, 0, tag, at, bytes.length);
            // Fields start at 0, 3, 33, 63 and 93; a text longer than 30 bytes runs into the next
            // field.
            at += at == 0 ? 3 : 30;
        }
        return tag;
    }

    private static byte[] size(int value, int count, int bits) {
        byte[] bytes = new byte[count];
        // Bytes fill from the last one back, each taking the low bits of value; size(300, 4, 7)
        // gives 0,0,2,44, and any part that does not fit in count bytes is dropped.
        for (int i = count - 1; i >= 0; i--, value >>= bits) {
            bytes[i] = (byte) (value & ((1 << bits) - 1));
        }
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // This overload of write declares no IOException, unlike write(byte[]).
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
