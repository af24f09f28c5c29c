/*
 * Adapts the Downloads callback to the activity for a single item. A successful result goes,
 * together with that item, to Audio567788.handleDownloadResult, while an error only reaches the
 * activity's shared downloadMessage field.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Download callback bound to one item; results are delegated to the activity's static handler.
 */
final class Audio567788DownloadResultCallback implements Downloads.DownloadCallback {
    final Audio567788 activity;
    final AudioItem item;

    Audio567788DownloadResultCallback(final Audio567788 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        Audio567788.handleDownloadResult(this.activity, this.item, audioResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message; all other codes are ignored.
        if (code == -3 || code == -1) {
            // A later error with either code overwrites any message stored earlier.
            this.activity.downloadMessage = message;
        }
    }
}
