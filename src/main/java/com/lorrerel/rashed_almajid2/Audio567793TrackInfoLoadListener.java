/*
 * Load listener that moves the activity from dialog 3 to dialog 2 once metadata for one AudioItem
 * arrives. It writes the shared trackInfo fields, taking artist, album and year from the TrackInfo
 * when one is given. Unlike Audio567793ShowTrackInfoRunnable, it keeps the receiver unregistered
 * while those fields change.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567793TrackInfoLoadListener implements LoadListener {
    final AudioItem      item;
    final Audio567793 activity;

    Audio567793TrackInfoLoadListener(final Audio567793 activity,
                                       final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The receiver is unregistered before the fields change and registered again just before
     * dialog 2 shows. A null track leaves artist, album and year empty. Title and description
     * always come from the item.
     */
    @Override
    public final void onLoaded(final TrackInfo track) {
        activity.removeDialog(3);
        activity.unregisterReceiver();
        activity.trackInfoTitle = item.title;
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is cleared on both branches. Only artist, album and year depend on the track.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.loadThumbIfNeeded();
        activity.showingTrackInfo = true;
        activity.registerReceiver();
        activity.showDialog(2);
    }
}
