/*
 * Relays one metadata download for Audio567791. A result goes to showTrackInfo with the captured
 * item, and an error may set lastBadHtml.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567791DownloadResultCallback implements Downloads.DownloadCallback {
    final Audio567791 activity;
    /**
     * Set once in the constructor and paired with every result.
     */
    final AudioItem audioItem;

    Audio567791DownloadResultCallback(Audio567791 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult metadata) {
        // Relays the fetched metadata together with the captured audioItem.
        this.activity.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update lastBadHtml; all other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.activity.lastBadHtml = message;
        }
    }
}
