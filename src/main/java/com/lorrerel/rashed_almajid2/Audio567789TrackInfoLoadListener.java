package com.lorrerel.rashed_almajid2;

      /**
       * Opens dialog 2 for editing the item once its track info arrives.
       */
      final class Audio567789TrackInfoLoadListener implements LoadListener {
                                              final Audio567789 this$0;
                                              final AudioItem item;

                                              Audio567789TrackInfoLoadListener(Audio567789 audioplayer, AudioItem audioitem) {
                                                  this$0 = audioplayer;
                                                  item = audioitem;
                                              }

                                              @Override
                                              public final void onLoaded(TrackInfo trackinfo) {
                                                  // Dialog 3 is removed before any fields change or
                                                  // dialog 2 is shown.
                                                  this$0.removeDialog(3);
                                                  this$0.stopTitleBlink();
                                                  this$0.trackTitle = item.title;
                                                  // Null track info clears artist, album and genre.
                                                  // Values from a previously edited track are
                                                  // therefore not shown.
                                                  if (trackinfo != null) {
                                                      this$0.trackArtist = trackinfo.artist;
                                                      this$0.trackAlbum = trackinfo.album;
                                                      this$0.trackGenre = trackinfo.year;
                                                  } else {
                                                      this$0.trackArtist = "";
                                                      this$0.trackAlbum = "";
                                                      this$0.trackGenre = "";
                                                  }
                                                  // The comment is always cleared, whatever the track
                                                  // info contains.
                                                  this$0.trackComment = "";
                                                  this$0.trackPath = item.description;
                                                  this$0.savePlaybackState();
                                                  // Set before showDialog(2), so the flag is already
                                                  // true when the dialog is created.
                                                  this$0.editingTrackInfo = true;
                                                  this$0.updateRefreshMenuItem();
                                                  this$0.showDialog(2);
                                              }
                                          }
