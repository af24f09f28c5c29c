package com.lorrerel.rashed_almajid2;

final class Audio567791TrackInfoLoadListener implements LoadListener {
    final Audio567791 this$0;
    final AudioItem audioItem;

    Audio567791TrackInfoLoadListener(Audio567791 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and year, so no values from a previously shown
        // track remain.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        this.this$0.savePlaybackState();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateRefreshMenuItem();
        this.this$0.showDialog(2);
    }
}
