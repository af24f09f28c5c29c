/*
 * Listener that turns a finished metadata load for one AudioItem into the track-info dialog of
 * Audio567797. Title and description always come from the item. Artist, album and year come from
 * the TrackInfo when it is present, and the station field is always cleared. Dialog 3 is removed
 * first and dialog 2 is shown last, so the dialog opens with every field already written.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567797TrackInfoLoadListener implements LoadListener {
  final Audio567797 activity;
  final AudioItem item;

  Audio567797TrackInfoLoadListener(Audio567797 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo params) {
    // save newly downloaded info
    activity.removeDialog(3);
    activity.startTitleBlink();

    activity.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings rather
    // than kept from the previous track.
    if (params != null) {
      activity.trackInfoArtist = params.artist;
      activity.trackInfoAlbum = params.album;
      activity.trackInfoYear = params.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.savePlaylistState();
    // This is set before showRefreshAction, so the menu is built with track info showing.
    activity.showingTrackInfo = true;
    activity.showRefreshAction();
    activity.showDialog(2);
  }
}
