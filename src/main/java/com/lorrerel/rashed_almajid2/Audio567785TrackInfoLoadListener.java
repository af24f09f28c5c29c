/*
 * Fills the activity's track info fields from the tags read for one item, then shows dialog 2. A
 * null TrackInfo counts as no tags, so artist, album and year become empty strings rather than
 * null; otherwise they are copied as given. The title always comes from the item, and state is
 * saved before showingTrackInfo is set to true.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567785TrackInfoLoadListener
  implements LoadListener
{
  final Audio567785 activity;
  final AudioItem item;

  Audio567785TrackInfoLoadListener(Audio567785 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.stopTimeBlink();
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, and the description always comes from the item, not
    // the track info.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.savePlaybackState();
    this.activity.showingTrackInfo = true;
    // Here updateRefreshItem runs after the fields are set.
    this.activity.updateRefreshItem();
    this.activity.showDialog(2);
  }
}
