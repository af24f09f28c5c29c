/*
 * Handles a finished track info lookup for one AudioItem. Title and description come from the
 * item, while artist, album and year come from the TrackInfo. The position is then saved, the
 * showing flag is set and dialog 2 opens. Unlike Audio567794_ShowInfoRunnable, it starts the
 * refresh animation only after the fields are filled.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567794_TrackInfoCallback implements LoadListener {
    final Audio567794 audio;

    final AudioItem item;

    Audio567794_TrackInfoCallback(final Audio567794 pAudio, final AudioItem pItem) {
        this.audio = pAudio;
        this.item = pItem;
    }

    @Override
    public final void onLoaded(final TrackInfo pTrackInfo) {
        this.audio.removeDialog(3);

        this.audio.stopBlink();

        this.audio.trackInfoTitle = this.item.title;

        // A null TrackInfo still shows the dialog, only with empty artist, album and year instead
        // of no dialog at all.
        if (pTrackInfo != null) {
            this.audio.trackInfoArtist = pTrackInfo.artist;
            this.audio.trackInfoAlbum = pTrackInfo.album;
            this.audio.trackInfoYear = pTrackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.savePosition();

        this.audio.showingTrackInfo = true;

        this.audio.startRefreshAnimation();
        this.audio.showDialog(2);
    }
}
