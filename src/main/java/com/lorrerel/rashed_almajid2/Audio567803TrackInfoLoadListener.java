/*
 * Turns a finished metadata load for one AudioItem into the track-info dialog of Audio567803.
 * onLoaded takes down dialog 3 and hides the time label. It writes the title and description from
 * the item and artist, album and year from the TrackInfo, and it clears the station field. It then
 * saves playback state, sets showingTrackInfo, updates the refresh item and shows dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567803TrackInfoLoadListener implements LoadListener {
    private final Audio567803 owner;
    private final AudioItem item;
    
    Audio567803TrackInfoLoadListener(Audio567803 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo info) {
        // The dialog with id 3 is removed before dialog 2 opens. The timer is stopped while the
        // track info fields are replaced.
        owner.removeDialog(3);
    
        owner.hideTimeLabel();
            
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
    
        owner.savePlaybackState();
    
        // The flag is set and the refresh item updated before showDialog.
        owner.showingTrackInfo = true;
        owner.updateRefreshItem();
        owner.showDialog(2);
    }
}
