/*
 * Fetches the status page of a stream's server on a worker thread and parses it into an
 * AudioResult. url and code are set in doInBackground and read back in onPostExecute, which turns
 * a null result into the callback's error-then-empty-result pair.
 */
package com.lorrerel.rashed_almajid2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page and reports it as an AudioResult. The page is
 * the Shoutcast "7.html" at the stream's host and port, one line of comma-separated values in its
 * body:
 * <pre>
 * &lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * where the song title is the rest of the line, commas and all. A lookup that gets no such page
 * calls onError with the stream's URL and a code, then onResult with AudioResult.empty(). The code
 * is -3 for a page that is not a status page, -2 when the server can't be reached, else the HTTP
 * status the server answered with (-1 for an answer that is not HTTP).
 */
public class Downloads extends AudioInfoTask<String, AudioResult> {
    /** Told the result of a lookup on the UI thread. */
    public interface DownloadCallback {
        void onResult(AudioResult result);

        void onError(String html, int code);
    }

    private final DownloadCallback callback;
    private String url;
    private int code;

    public Downloads(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the page to browsers only; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A connection that fails throws here and lands in the IOException catch, which sets
            // code -2.
            code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            return parse(page.toString("UTF-8"));
        } catch (BadHtmlException e) {
            code = -3;
        } catch (IOException e) {
            code = -2;
        }
        return null;
    }

    private AudioResult parse(String page) throws BadHtmlException {
        // Tags are stripped, and the split limit of 7 keeps commas in the title:
        // "<body>3,1,10,100,5,128,A, B</body>" gives seven values, the last being "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (values.length == 7) {
                // values[1], the stream status, goes first, then current, unique, peak and max
                // listeners, then bitrate and title.
                return new AudioResult(Integer.parseInt(values[1]), Integer.parseInt(values[0]),
                        Integer.parseInt(values[4]), Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                        Integer.parseInt(values[5]), values[6]);
            }
        } catch (NumberFormatException e) {
            // not a number where the page has one: not a status page
        }
        // Reached for fewer than seven values or a non-number. The caller's catch turns it into
        // code -3.
        throw new BadHtmlException(R.string.unable_to_get_track_info, url);
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        // Null covers every failure, so onError always comes before an onResult with an empty
        // result.
        if (result == null) {
            callback.onError(url, code);
            result = AudioResult.empty();
        }
        callback.onResult(result);
    }
}
