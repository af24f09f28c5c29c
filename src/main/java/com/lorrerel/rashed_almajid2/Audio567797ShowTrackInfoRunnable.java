/*
 * Runnable that replaces dialog 3 with dialog 2 when no loaded metadata is available. Only the
 * item's title and description are shown, and artist, album, year and the station field are
 * blanked. Playlist state is saved and showingTrackInfo is set before showDialog(2).
 */
package com.lorrerel.rashed_almajid2;

final class Audio567797ShowTrackInfoRunnable implements Runnable {
  final Audio567797 activity;
  final AudioItem item;

  Audio567797ShowTrackInfoRunnable(Audio567797 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.startTitleBlink();

    activity.showRefreshAction();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.savePlaylistState();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
