/*
 * Runnable that closes dialog 3, stops the time blink, fills the activity's track info from the
 * item alone and opens dialog 2.
 */
package com.lorrerel.rashed_almajid2;

  final class Audio567796ShowTrackInfoRunnable implements Runnable {
    final Audio567796 outer;
    final AudioItem item;

    Audio567796ShowTrackInfoRunnable(Audio567796 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    /**
     * Same result as Audio567796TrackInfoLoadListener with no track info: every field except title and description
     * is blanked.
     */
    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.stopTimeBlink();
      // Here the menu is refreshed before showingTrackInfo is set, unlike Audio567796TrackInfoLoadListener.
      outer.showRefreshAction();
      outer.trackInfoTitle = this.item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      // Runs after every track field is written but before showingTrackInfo becomes true, the same
      // order as in Audio567796TrackInfoLoadListener.
      outer.savePlaybackState();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
