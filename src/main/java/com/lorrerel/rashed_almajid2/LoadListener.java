/*
 * A single callback that receives the tag read by a metadata task, or null.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Told the ID3 tag of a track by AssetMetadataTask or FileMetadataTask, on the UI thread: null when
 * the track has no tag or can't be read.
 */
public interface LoadListener {
    void onLoaded(TrackInfo info);
}
