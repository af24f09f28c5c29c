/*
 * Fills the Audio567794 track info fields from one AudioItem alone, with empty artist, album, year
 * and shoutcast values. It then saves the position, marks track info as showing and opens dialog
 * 2, after removing dialog 3, stopping the blink and starting the refresh animation.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567794_ShowInfoRunnable implements Runnable {
    final Audio567794 audio;

    final AudioItem item;

    Audio567794_ShowInfoRunnable(final Audio567794 pAudio, final AudioItem pItem) {
        this.audio = pAudio;
        this.item = pItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        this.audio.stopBlink();

        this.audio.startRefreshAnimation();

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.savePosition();

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
