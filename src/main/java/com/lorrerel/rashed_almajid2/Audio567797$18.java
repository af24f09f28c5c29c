package com.lorrerel.rashed_almajid2;

final class Audio567797$18 implements Runnable {
  final Audio567797 activity;
  final AudioItem item;

  Audio567797$18(Audio567797 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio567797.setShoutcastText(activity);

    Audio567797.updateLayout(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio567797.setProgressId(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
