package com.lorrerel.rashed_almajid2;

      /**
       * Fallback that opens dialog 2 with only the item's title and path, leaving every other
       * field empty.
       */
      final class Audio567789$18 implements Runnable {
                                                  final Audio567789 this$0;
                                                  final AudioItem item;

                                                  Audio567789$18(Audio567789 audioplayer, AudioItem audioitem) {
                                                      this$0 = audioplayer;
                                                      item = audioitem;
                                                  }

                                                  @Override
                                                  public final void run() {
                                                      this$0.removeDialog(3);
                                                      Audio567789.access$5300(this$0);
                                                      // Unlike the TrackInfoCallback path, access$5500
                                                      // runs here before the fields are filled.
                                                      Audio567789.access$5500(this$0);
                                                      this$0.trackTitle = item.title;
                                                      this$0.trackArtist = "";
                                                      this$0.trackAlbum = "";
                                                      this$0.trackGenre = "";
                                                      this$0.trackComment = "";
                                                      this$0.trackPath = item.path;
                                                      Audio567789.access$5100(this$0);
                                                      // Set before showDialog(2), as in the
                                                      // TrackInfoCallback path.
                                                      this$0.editingTrackInfo = true;
                                                      this$0.showDialog(2);
                                                  }
                                              }
