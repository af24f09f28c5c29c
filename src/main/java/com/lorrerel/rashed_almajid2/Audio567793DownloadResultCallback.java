/*
 * Download callback bound to a single AudioItem. A successful result is passed to the activity's
 * onMediaLinkResult together with that item. An error with status -1 or -3 stores the page body in
 * the activity's lastBadHtml field instead.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Bound to one item. Results go to the activity together with that item.
 */
final class Audio567793DownloadResultCallback implements Downloads.DownloadCallback {
    /**
     * Set once in the constructor, so every result this callback reports refers to the same item.
     */
    final AudioItem                    item;
    final Audio567793            activity;

    Audio567793DownloadResultCallback(final Audio567793 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result) {
        activity.lastBadHtml = this.item.uri;
        activity.onMediaLinkResult(this.item, result);
    }

    @Override
    public final void onError(final String html, final int statusCode) {
        // Only status codes -1 and -3 keep the page body in lastBadHtml. Any other code is
        // ignored.
        if (statusCode != -3) {
            if (statusCode != -1) {
                return;
            }
        }
        activity.lastBadHtml = html;
    }
}
