/*
 * LoadListener that turns a loaded TrackInfo, which may be null, into the activity's shared info
 * fields for one item. Title and location always come from the item, artist, album and genre come
 * from the TrackInfo when it is present, and the comment is always blank. It then refreshes, sets
 * trackInfoShown and opens dialog 2.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Fills the activity's info fields for one item and shows dialog 2 once loading ends.
 */
final class Audio567788TrackInfoLoadListener implements LoadListener {
    final Audio567788 activity;
    final AudioItem item;

    Audio567788TrackInfoLoadListener(final Audio567788 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void onLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the progress dismissed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.dismissProgress();
        this.activity.infoTitle = this.item.title;
        // With a null trackInfo, artist, album and genre are blanked rather than keeping values
        // from a previous item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.description;
        this.activity.refreshTrackInfo();
        this.activity.trackInfoShown = true;
        // Here prepareInfoDialog runs after the fields are set and refreshed, the reverse of the
        // order used by the show-info runnable.
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
