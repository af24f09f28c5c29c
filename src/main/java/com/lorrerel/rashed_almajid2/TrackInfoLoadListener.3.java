package com.lorrerel.rashed_almajid2;

final class TrackInfoLoadListener implements LoadListener {
    private final Audio567803 owner;
    private final AudioItem item;
    
    TrackInfoLoadListener(Audio567803 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        // The dialog with id 3 is removed before dialog 2 opens. The timer is stopped while the
        // track info fields are replaced.
        owner.removeDialog(3);
    
        owner.stopTimer();
            
        owner.trackInfoTitle = item.title;
        // A null info clears artist, album and year so the dialog never shows values from an
        // earlier track.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
    
        owner.startTimer();
    
        // The flag and scroll position are set before showDialog so that the dialog opens with
        // them.
        owner.showingTrackInfo = true;
        owner.setScrollPosition();
        owner.showDialog(2);
    }
}
