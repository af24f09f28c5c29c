package com.lorrerel.rashed_almajid2;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of an asset, opened with AssetManager.openFd, and tells it to the listener.
 */
public class AssetMetadataTask extends AudioInfoTask<AssetFileDescriptor, TrackInfo> {
    private final LoadListener listener;

    public AssetMetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try (InputStream in = files[0].createInputStream()) {
            return TrackInfo.read(in, files[0].getLength());
        } catch (IOException | BadMp3Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onLoaded(info);
    }
}
