package com.lorrerel.rashed_almajid2;

/**
 * Callback for one item's download lookup; errors are only recorded, never shown.
 */
final class Audio567785DownloadResultCallback
  implements Downloads.DownloadCallback
{
  final Audio567785 activity;
  final AudioItem item;

  Audio567785DownloadResultCallback(Audio567785 paramAudio567785, AudioItem paramAudioItem)
  {
    this.activity = paramAudio567785;
    this.item = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep their text in lastBadHtml; any other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onResult(AudioResult paramAudioResult)
  {
    this.activity.showTrackInfo(this.item, paramAudioResult);
  }
}
