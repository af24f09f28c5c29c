/*
 * Shows the info dialog for an item using only the item's own fields. Dialog 3 is removed and the
 * blink stopped. Artist, album, year and shoutcast are set to empty strings, and title and
 * description are copied from the item. State is then saved and dialog 2 shown.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567786ShowTrackInfoRunnable
  implements Runnable
{
  final Audio567786 activity;
  final AudioItem item;

  Audio567786ShowTrackInfoRunnable(Audio567786 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Here updateRefreshItem runs before the fields are set.
    this.activity.stopTimeBlink();
    this.activity.updateRefreshItem();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.savePlaybackState();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
