/*
 * Runnable that opens the info dialog for one item using only the item's own data, with no fetched
 * track details. It writes into the activity's shared info fields, so it overwrites whatever an
 * earlier item left there.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Shows dialog 2 with only the item's title and description; all other info fields are blank.
 */
final class Audio567788ShowTrackInfoRunnable implements Runnable {
    final Audio567788 activity;
    final AudioItem item;

    Audio567788ShowTrackInfoRunnable(final Audio567788 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }


    @Override
    public final void run() {
        // Dialog 3 and the progress are cleared before the info dialog is prepared and shown.
        this.activity.removeDialog(3);
        this.activity.dismissProgress();
        this.activity.prepareInfoDialog();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.description;
        // Runs after all six fields are set, so the refresh sees this item's values.
        this.activity.refreshTrackInfo();
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
