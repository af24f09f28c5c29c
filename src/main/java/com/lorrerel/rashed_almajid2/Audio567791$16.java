package com.lorrerel.rashed_almajid2;

final class Audio567791$16 implements MetadataFetcher.Callback {
    final Audio567791 this$0;
    final AudioItem audioItem;

    Audio567791$16(Audio567791 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Relays the fetched metadata together with the captured audioItem.
        Audio567791.access$3300(this.this$0, this.audioItem, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 update statusMessage; all other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.this$0.statusMessage = message;
        }
    }
}
