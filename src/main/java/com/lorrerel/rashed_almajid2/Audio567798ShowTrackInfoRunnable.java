/*
 * Runnable used when no metadata can be loaded for an item. It removes dialog 3, stops the blink
 * and updates the refresh action. It then writes the item's title and description, blanks the
 * other fields, saves the playback position and marks track info as showing before it opens dialog
 * 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567798ShowTrackInfoRunnable implements Runnable {

    final Audio567798 outer;
    final AudioItem currentAudioItem;

    Audio567798ShowTrackInfoRunnable(Audio567798 activity, AudioItem audioitem) {
        outer = activity;
        currentAudioItem = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.showRefreshAction();
        outer.trackInfoTitle = currentAudioItem.title;
        // Cleared so values from a previously shown item do not remain.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = currentAudioItem.description;
        outer.savePlaybackPosition();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
