/*
 * Opens the Audio567791 track-info dialog 2 from the item alone, without reading metadata. Dialog
 * 3 is removed, the title blink stopped and the menu item refreshed first. Then the fields are
 * filled, playback state saved and showingTrackInfo set before the dialog is shown.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567791ShowTrackInfoRunnable implements Runnable {
    final Audio567791 activity;
    /**
     * Fixed at construction; its title and description are the only values shown.
     */
    final AudioItem audioItem;

    Audio567791ShowTrackInfoRunnable(Audio567791 audio, AudioItem audioItem) {
        this.activity = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTitleBlink();
        this.activity.updateRefreshMenuItem();
        // Without track info, only title and description come from audioItem. Artist, album, year
        // and shoutcast are blanked.
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        // Dialog 2 is shown only after dialog 3 was removed above.
        this.activity.showDialog(2);
    }
}
