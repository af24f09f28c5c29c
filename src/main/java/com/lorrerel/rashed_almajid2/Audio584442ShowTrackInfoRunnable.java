package com.lorrerel.rashed_almajid2;

final class Audio584442ShowTrackInfoRunnable implements Runnable {
    final Audio584442 this$0;
    final AudioItem item;
    Audio584442ShowTrackInfoRunnable(Audio584442 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
        
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopTimeBlink();
        this$0.updateRefreshMenuItem();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.savePlaylistPosition();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
