/*
 * Opens either a URL or a plain file path as a URLConnection on a worker thread and hands the
 * stream and its length to TrackInfo.read. The result, or null on any read or tag error, goes to
 * the listener.
 */
package com.lorrerel.rashed_almajid2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the ID3 tag of a track that is a file path or a URL (http or file), and tells it to the
 * listener.
 */
public class FileMetadataTask extends AudioInfoTask<String, TrackInfo> {
    private final LoadListener listener;

    public FileMetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            // Anything without "://" is taken as a file path and turned into a file: URL.
            URLConnection connection = (uris[0].contains("://") ? new URL(uris[0]) : new File(uris[0]).toURI().toURL())
                    .openConnection();
            try (InputStream in = connection.getInputStream()) {
                // The length is -1 when the connection does not know it.
                return TrackInfo.read(in, connection.getContentLengthLong());
            }
        } catch (IOException | BadMp3Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onLoaded(info);
    }
}
