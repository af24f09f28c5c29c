/*
 * Binds one AudioItem to a download lookup, so the result reaches the activity's showTrackInfo
 * paired with the item that started it. An error never calls showTrackInfo, so the activity
 * receives no result for that item.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Callback for one item's download lookup; errors are only recorded, never shown.
 */
final class Audio567785DownloadResultCallback
  implements Downloads.DownloadCallback
{
  final Audio567785 activity;
  final AudioItem item;

  Audio567785DownloadResultCallback(Audio567785 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String html, int responseCode)
  {
    // Only codes -3 and -1 keep their text in lastBadHtml; any other error code is ignored.
    if ((responseCode == -3) || (responseCode == -1))
      this.activity.lastBadHtml = html;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
}
