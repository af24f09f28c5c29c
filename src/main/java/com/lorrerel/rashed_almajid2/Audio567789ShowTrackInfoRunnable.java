package com.lorrerel.rashed_almajid2;

      /**
       * Fallback that opens dialog 2 with only the item's title and description, leaving every other
       * field empty.
       */
      final class Audio567789ShowTrackInfoRunnable implements Runnable {
                                                  final Audio567789 this$0;
                                                  final AudioItem item;

                                                  Audio567789ShowTrackInfoRunnable(Audio567789 audioplayer, AudioItem audioitem) {
                                                      this$0 = audioplayer;
                                                      item = audioitem;
                                                  }

                                                  @Override
                                                  public final void run() {
                                                      this$0.removeDialog(3);
                                                      this$0.stopTitleBlink();
                                                      // Unlike the LoadListener path, updateRefreshMenuItem
                                                      // runs here before the fields are filled.
                                                      this$0.updateRefreshMenuItem();
                                                      this$0.trackTitle = item.title;
                                                      this$0.trackArtist = "";
                                                      this$0.trackAlbum = "";
                                                      this$0.trackGenre = "";
                                                      this$0.trackComment = "";
                                                      this$0.trackPath = item.description;
                                                      this$0.savePlaybackState();
                                                      // Set before showDialog(2), as in the
                                                      // LoadListener path.
                                                      this$0.editingTrackInfo = true;
                                                      this$0.showDialog(2);
                                                  }
                                              }
