/*
 * Download callback that passes a successful result, along with its bound item, to the activity's
 * showTrackInfo. Errors only ever touch the activity's lastBadHtml field.
 */
package com.lorrerel.rashed_almajid2;

  /**
   * Metadata callback for one AudioItem; only response codes -1 and -3 are acted on.
   */
  final class Audio567796DownloadResultCallback implements  Downloads.DownloadCallback {

      @Override
      public final void onError(String html, int responseCode) {
          if (responseCode == -3 || responseCode == -1) {
              // Keeps the html from these responses on the activity; all other codes are ignored.
              outer.lastBadHtml = html;
          }
      }

    final Audio567796 outer;
    final AudioItem item;

    Audio567796DownloadResultCallback(Audio567796 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
    }

    @Override
    public final void onResult(AudioResult info) {
        // The item comes from the constructor rather than the result, so each callback reports on
        // exactly one item.
        outer.showTrackInfo(item, info);
    }
  }
