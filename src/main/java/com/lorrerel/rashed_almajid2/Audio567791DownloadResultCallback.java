package com.lorrerel.rashed_almajid2;

final class Audio567791DownloadResultCallback implements Downloads.DownloadCallback {
    final Audio567791 this$0;
    final AudioItem audioItem;

    Audio567791DownloadResultCallback(Audio567791 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult metadata) {
        // Relays the fetched metadata together with the captured audioItem.
        this.this$0.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 update lastBadHtml; all other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.lastBadHtml = message;
        }
    }
}
