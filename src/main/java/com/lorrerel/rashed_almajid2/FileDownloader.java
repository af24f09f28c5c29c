/*
 * An IntentService that queues download requests on one worker thread. onStartCommand runs on the
 * main thread and records cancels in cancelTimes as they arrive; onHandleIntent checks that map
 * before and during each download. Each request streams into a .part file beside its target, which
 * is renamed into place only when complete. Every broadcast is built by reply, which copies all of
 * the request's extras, so receivers can match a reply to its request by FROM_URI, TO_PATH or
 * TIMESTAMP.
 */
package com.lorrerel.rashed_almajid2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on the worker thread, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast. Each
 * broadcast carries the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them. A CANCEL action
 * stops the downloads of its url that were requested before it (by TIMESTAMP), running or queued.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.lorrerel.rashed_almajid2.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.lorrerel.rashed_almajid2.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.lorrerel.rashed_almajid2.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.lorrerel.rashed_almajid2.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.lorrerel.rashed_almajid2.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.lorrerel.rashed_almajid2.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_FROM_URI = "com.lorrerel.rashed_almajid2.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lorrerel.rashed_almajid2.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.lorrerel.rashed_almajid2.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.lorrerel.rashed_almajid2.extra.TIMESTAMP";
    public static final String EXTRA_OVERWRITE = "com.lorrerel.rashed_almajid2.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorrerel.rashed_almajid2.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.lorrerel.rashed_almajid2.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.lorrerel.rashed_almajid2.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.lorrerel.rashed_almajid2.extra.ERROR_MESSAGE";

    /**
     * The time of the latest cancel of each url.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, not in onHandleIntent, so that the download running on the worker thread
        // sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        // The cancel intent is still queued, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        // A request counts as cancelled when its url has a cancel at or after the request's
        // TIMESTAMP. A request stamped 1000 is stopped by a cancel stamped 1500 but not by one
        // stamped 900. A request without TIMESTAMP counts as 0, so any cancel of its url stops it.
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent reply(String action, Intent request) {
        Intent bintent = new Intent(action);
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so every broadcast carries FROM_URI, TO_PATH, TIMESTAMP
        // and the caller's own extras.
        bintent.putExtras(request);
        return bintent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel actions only updated cancelTimes and have nothing to download.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // Checked before the existing-file shortcut, so a cancelled request reports CANCELLED even
        // when its target exists.
        if (isCancelled(intent)) {
            broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, intent));
            return;
        }
        // Downloads are written beside the target and renamed at the end, so an existing target
        // is always whole.
        if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // No request is made: an existing target counts as downloaded unless OVERWRITE is
            // true.
            broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, intent));
            return;
        }
        broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADING, intent));
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status but 200 becomes an error whose text is the code and message, for example
            // "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters are cut off before the comparison: "text/html; charset=UTF-8" is checked
            // as "text/html", so the list must hold bare types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim()))
                throw new IOException(getString(R.string.unacceptable_file_type, type));
            // getContentLength gives -1 when the length is unknown; after clamping, a total of 0
            // means unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // The read comes first, so at end of stream the cancel check is skipped and
                // cancelled stays false. A cancel seen after a read leaves that chunk unwritten.
                for (int n; (n = in.read(buffer)) != -1 && !(cancelled = isCancelled(intent)); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress goes out after every 64 KiB and once more when done reaches a known
                    // total. If every read fills the buffer and the total is 200000, reports come
                    // at 65536, 131072, 196608 and 200000. With a total of 0, only the 64 KiB
                    // steps are sent.
                    if (done - reported >= 65536 || done == total) {
                        reported = done;
                        broadcastManager.sendBroadcast(reply(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            if (cancelled) {
                // The partial file is dropped, so a later request starts fresh.
                part.delete();
                broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, intent));
                return;
            }
            // A failed rename is reported as ERROR, with the target path as its message.
            if (!part.renameTo(target))
                throw new IOException(target.getPath());
            broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, intent));
        } catch (IOException e) {
            // Any failure, including a refused type or a bad status, deletes the partial file and
            // sends ERROR with the exception's message.
            part.delete();
            broadcastManager.sendBroadcast(reply(BROADCAST_ERROR, intent).putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }
}
