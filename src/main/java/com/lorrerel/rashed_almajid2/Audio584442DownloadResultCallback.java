/*
 * Adapts a Downloads callback to the Audio584442 screen, so that each result or error reaches the
 * activity together with the item whose lookup started it.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Bound to one item. Track info is passed to showTrackInfo. For codes -1 and -3 the failure text
 * is kept in lastBadHtml; -2 and all other codes are ignored.
 */
final class Audio584442DownloadResultCallback implements Downloads.DownloadCallback {
    final Audio584442 activity;
    final AudioItem item;
    Audio584442DownloadResultCallback(Audio584442 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        
    }

    @Override
    public final void onResult(AudioResult result) {
        // This passes the item captured at construction, not whatever item the activity holds now.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String result, int httpResponseCode) {
        switch (httpResponseCode) {
            case -1:
            case -3:
                // Only this field changes here, and no dialog is removed or message shown.
                activity.lastBadHtml = result;
                break;
            case -2:
            default:
                break;
        }
        
    }

}
