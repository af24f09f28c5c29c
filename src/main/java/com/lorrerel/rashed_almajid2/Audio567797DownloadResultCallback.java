/*
 * Passes the outcome of a Downloads task for one AudioItem back to Audio567797. A result first
 * stores the item's URI in lastMetadataHtml, then hands the item and the AudioResult to
 * showTrackInfoOnUi; an error with code -3 or -1 stores its text instead.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567797DownloadResultCallback implements Downloads.DownloadCallback {
  final Audio567797 activity;
  final AudioItem item;

  Audio567797DownloadResultCallback(Audio567797 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(final AudioResult result) {
    activity.lastMetadataHtml = item.uri;
    activity.showTrackInfoOnUi(item, result);
  }

  @Override
  public final void onError(String charseq, int code) {
    // keep the response text for these error codes
    if (code == -3 ||
        code == -1) {
      activity.lastMetadataHtml = charseq;
    }
  }
}
