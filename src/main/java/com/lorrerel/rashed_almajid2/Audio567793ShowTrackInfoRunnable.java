/*
 * Runnable that fills the activity's shared track info fields from one AudioItem and swaps dialog
 * 3 for dialog 2, using no loaded metadata at all.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567793ShowTrackInfoRunnable implements Runnable {
    final AudioItem      item;
    final Audio567793 activity;

    Audio567793ShowTrackInfoRunnable(final Audio567793 activity,
                                       final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are cleared, and the receiver is re-registered first.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.unregisterReceiver();
        // Unregistering right before registering drops any earlier registration before a new one
        // is made.
        activity.registerReceiver();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.loadThumbIfNeeded();
        // Set before showDialog(2), so the flag is already true by the time the dialog is
        // requested.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
