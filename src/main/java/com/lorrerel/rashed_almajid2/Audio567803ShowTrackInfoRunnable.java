/*
 * Posted in place of a metadata load. It removes dialog 3, hides the time label and updates the
 * refresh item before it writes the item's title and description. It then saves playback state,
 * sets showingTrackInfo and opens dialog 2.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Shows track info with only title and description. It clears every loaded field so none carries
 * over from an earlier track.
 */
final class Audio567803ShowTrackInfoRunnable implements Runnable {
    private final Audio567803 owner;
    private final AudioItem item;

    Audio567803ShowTrackInfoRunnable(Audio567803 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
    
        owner.hideTimeLabel();
            
        owner.updateRefreshItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = ""; 
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.savePlaybackState();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
