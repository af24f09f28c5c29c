/*
 * Ties a Downloads task to one Audio567803 and one AudioItem. A successful result goes to
 * showTrackInfo with the captured item, and an error may be stored in lastBadHtml. Both references
 * are private and final.
 */
package com.lorrerel.rashed_almajid2;

/**
 * A callback for reporting the download result.
 */
final class Audio567803DownloadResultCallback implements Downloads.DownloadCallback {
    private final Audio567803 owner;
    private final AudioItem item;

    Audio567803DownloadResultCallback(Audio567803 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(AudioResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int whichPage) {
        // Only error pages -1 and -3 record their HTML; errors from other pages are ignored.
        if (whichPage != -3 && whichPage != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }
}
