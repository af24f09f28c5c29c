/*
 * Shows the info dialog for an item from its own title and description alone, with the artist,
 * album, year and shoutcast fields set to empty strings rather than null; the activity's dialog
 * methods it calls belong on the UI thread.
 */
package com.lorrerel.rashed_almajid2;

final class Audio584442ShowTrackInfoRunnable implements Runnable {
    final Audio584442 activity;
    final AudioItem item;
    Audio584442ShowTrackInfoRunnable(Audio584442 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
        
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and every field is set before showDialog(2), which is the
        // last step.
        activity.removeDialog(3);
        activity.stopTimeBlink();
        activity.updateRefreshMenuItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.savePlaylistPosition();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
