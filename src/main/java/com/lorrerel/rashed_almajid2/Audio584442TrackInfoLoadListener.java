/*
 * Fills the Audio584442 screen's track-info fields from a loaded TrackInfo plus the item's own
 * title and description, saves the playlist position, and opens dialog 2 as its last step.
 */
package com.lorrerel.rashed_almajid2;

final class Audio584442TrackInfoLoadListener implements LoadListener {
    final Audio584442 activity;
    final AudioItem item;
    Audio584442TrackInfoLoadListener(Audio584442 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog: artist, album and year then become empty
        // strings, never null.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.savePlaylistPosition();
        activity.showingTrackInfo = true;
        activity.updateRefreshMenuItem();
        activity.showDialog(2);
    }

}
