/*
 * Finishes a track-info load on Audio567791. It closes dialog 3 and fills the trackInfo fields
 * from the item and, when present, the TrackInfo. It then saves playback state and sets
 * showingTrackInfo before showing dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567791TrackInfoLoadListener implements LoadListener {
    final Audio567791 activity;
    /**
     * Supplies title and description; the TrackInfo adds only artist, album and year.
     */
    final AudioItem audioItem;

    Audio567791TrackInfoLoadListener(Audio567791 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and year, so no values from a previously shown
        // track remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared here, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        // The menu item is refreshed only after the fields are set, unlike in
        // Audio567791ShowTrackInfoRunnable.
        this.activity.updateRefreshMenuItem();
        this.activity.showDialog(2);
    }
}
