/*
 * Passes the outcome of one metadata download back to the Audio567789 screen. A result goes to
 * showTrackInfo with the AudioItem captured at construction, while an error only touches
 * metadataError. The item is final, so each item needs its own callback.
 */
package com.lorrerel.rashed_almajid2;

      /**
       * Metadata callback bound to one AudioItem. The item is passed back to the player together
       * with the result.
       */
      final class Audio567789DownloadResultCallback implements Downloads.DownloadCallback {
                                      final Audio567789 activity;
                                      /**
                                       * Fixed at construction; every onResult call hands this same
                                       * item to showTrackInfo.
                                       */
                                      final AudioItem item;

                                      Audio567789DownloadResultCallback(Audio567789 audioplayer, AudioItem audioitem) {
                                          activity = audioplayer;
                                          item = audioitem;
                                      }

                                      @Override
                                      public final void onError(String s, int i) {
                                          // Only codes -3 and -1 record the message. Any other
                                          // code leaves metadataError unchanged.
                                          if (i == -3 || i == -1)
                                              activity.metadataError = s;
                                      }

                                      @Override
                                      public final void onResult(AudioResult trackinfo2) {
                                          // The result is not inspected here, so whatever arrives,
                                          // null included, reaches showTrackInfo unchanged.
                                          activity.showTrackInfo(item, trackinfo2);
                                      }
                                  }
