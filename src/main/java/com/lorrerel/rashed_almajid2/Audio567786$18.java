package com.lorrerel.rashed_almajid2;

final class Audio567786$18
  implements Runnable
{
  final Audio567786 activity;
  final AudioItem item;

  Audio567786$18(Audio567786 paramAudio567786, AudioItem paramAudioItem)
  {
    this.activity = paramAudio567786;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Here access$5500 runs before the fields are set.
    Audio567786.access$5300(this.activity);
    Audio567786.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio567786.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
