package com.lorrerel.rashed_almajid2;

final class Audio567791ShowTrackInfoRunnable implements Runnable {
    final Audio567791 this$0;
    final AudioItem audioItem;

    Audio567791ShowTrackInfoRunnable(Audio567791 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.updateRefreshMenuItem();
        // Without track info, only title and description come from audioItem. Artist, album, year
        // and shoutcast are blanked.
        this.this$0.trackInfoTitle = this.audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        this.this$0.savePlaybackState();
        this.this$0.showingTrackInfo = true;
        // Dialog 2 is shown only after dialog 3 was removed above.
        this.this$0.showDialog(2);
    }
}
