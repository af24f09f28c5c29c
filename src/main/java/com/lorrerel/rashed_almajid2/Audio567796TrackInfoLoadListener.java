/*
 * Load listener that turns the loaded TrackInfo for one AudioItem into the activity's trackInfo
 * fields and then shows dialog 2. Title and description always come from the item and shoutcast is
 * always blanked. Only artist, album and year follow the loaded info.
 */
package com.lorrerel.rashed_almajid2;

  final class Audio567796TrackInfoLoadListener implements LoadListener {
    final Audio567796 outer;
    final AudioItem item;

    Audio567796TrackInfoLoadListener(Audio567796 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }



    /**
     * Swaps dialog 3 for dialog 2 once track info is available.
     */
    @Override
    public final void onLoaded(TrackInfo info) {

      outer.removeDialog(3);
      outer.stopTimeBlink();
      outer.trackInfoTitle = this.item.title;
      // With no info, artist, album and year are blanked so values from an earlier track are not
      // shown.
      if (info != null) {
        outer.trackInfoArtist = info.artist;
        outer.trackInfoAlbum = info.album;
        outer.trackInfoYear = info.year;
      } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      // Called before showingTrackInfo becomes true, the reverse of the order used for the menu
      // refresh below.
      outer.savePlaybackState();
      outer.showingTrackInfo = true;

      // Runs after showingTrackInfo is set, so showRefreshAction is called with the flag already
      // true.
      outer.showRefreshAction();
      outer.showDialog(2);
    }
  }
