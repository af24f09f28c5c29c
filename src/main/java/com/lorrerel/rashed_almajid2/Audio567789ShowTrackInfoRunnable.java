/*
 * Replaces dialog 3 with dialog 2 on the Audio567789 screen without reading any metadata. Its
 * steps run in a fixed order: remove dialog 3, stop the title blink, refresh the menu item, fill
 * the six track fields, save playback state, set editingTrackInfo and only then show dialog 2. It
 * keeps only the activity and item it was built with.
 */
package com.lorrerel.rashed_almajid2;

      /**
       * Fallback that opens dialog 2 with only the item's title and description, leaving every other
       * field empty.
       */
      final class Audio567789ShowTrackInfoRunnable implements Runnable {
                                                  final Audio567789 activity;
                                                  /**
                                                   * The item read for title and description, fixed at
                                                   * construction.
                                                   */
                                                  final AudioItem item;

                                                  Audio567789ShowTrackInfoRunnable(Audio567789 audioplayer, AudioItem audioitem) {
                                                      activity = audioplayer;
                                                      item = audioitem;
                                                  }

                                                  @Override
                                                  public final void run() {
                                                      // removeDialog discards the managed dialog, so the
                                                      // next showDialog(3) builds it afresh.
                                                      activity.removeDialog(3);
                                                      activity.stopTitleBlink();
                                                      // Unlike the LoadListener path, updateRefreshMenuItem
                                                      // runs here before the fields are filled.
                                                      activity.updateRefreshMenuItem();
                                                      // Only title and path come from the item; the four
                                                      // blanks below overwrite whatever an earlier item
                                                      // left.
                                                      activity.trackTitle = item.title;
                                                      activity.trackArtist = "";
                                                      activity.trackAlbum = "";
                                                      activity.trackGenre = "";
                                                      activity.trackComment = "";
                                                      // trackPath takes the item's description, not its
                                                      // uri.
                                                      activity.trackPath = item.description;
                                                      activity.savePlaybackState();
                                                      // Set before showDialog(2), as in the
                                                      // LoadListener path.
                                                      activity.editingTrackInfo = true;
                                                      activity.showDialog(2);
                                                  }
                                              }
