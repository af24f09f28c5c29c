package com.lorrerel.rashed_almajid2;

final class Audio567785$18
  implements Runnable
{
  final Audio567785 activity;
  final AudioItem item;

  Audio567785$18(Audio567785 paramAudio567785, AudioItem paramAudioItem)
  {
    this.activity = paramAudio567785;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Here access$5500 runs before the fields are set.
    Audio567785.access$5300(this.activity);
    Audio567785.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio567785.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
