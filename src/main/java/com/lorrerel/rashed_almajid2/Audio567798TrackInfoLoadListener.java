/*
 * Listener bound to one Audio567798 and one AudioItem that turns a finished metadata load into the
 * track-info dialog. onLoaded removes dialog 3 and stops the blink, then writes every trackInfo
 * field the dialog reads. It saves the playback position and updates the refresh action before
 * dialog 2 is shown, so the dialog opens with the new values already in place. The station field
 * is always left empty on this path.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567798TrackInfoLoadListener implements LoadListener {

    final Audio567798 outer;
    final AudioItem currentAudioItem;

    Audio567798TrackInfoLoadListener(Audio567798 activity, AudioItem audioitem) {
        outer = activity;
        currentAudioItem = audioitem;
    }

    /**
     * Fills the track-info fields and shows dialog 2 in place of dialog 3. When trackinfo is null,
     * artist, album and year become empty, so earlier values are not shown.
     */
    @Override
    public final void onLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.stopBlinking();
        // Title and description always come from the audio item, whether or not trackinfo was
        // found.
        outer.trackInfoTitle = currentAudioItem.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = currentAudioItem.description;
        outer.savePlaybackPosition();
        // Set before showRefreshAction, so the refresh sees the dialog as showing.
        outer.showingTrackInfo = true;
        outer.showRefreshAction();
        outer.showDialog(2);
    }
}
