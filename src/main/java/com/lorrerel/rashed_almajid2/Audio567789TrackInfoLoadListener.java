/*
 * Receives the result of a track-info load for one item on the Audio567789 screen and turns it
 * into the editable dialog 2. onLoaded stops the title blink and takes title and description from
 * the item. When a TrackInfo arrived, artist, album and year come from it. It then saves playback
 * state, sets editingTrackInfo and refreshes the menu item before showing the dialog. The listener
 * keeps only the activity and item it was built with, so each item needs its own instance.
 */
package com.lorrerel.rashed_almajid2;

      /**
       * Opens dialog 2 for editing the item once its track info arrives.
       */
      final class Audio567789TrackInfoLoadListener implements LoadListener {
                                              final Audio567789 activity;
                                              /**
                                               * Fixed at construction; supplies the title and
                                               * description whatever the TrackInfo holds.
                                               */
                                              final AudioItem item;

                                              Audio567789TrackInfoLoadListener(Audio567789 audioplayer, AudioItem audioitem) {
                                                  // Both references are stored as given, with no null
                                                  // check.
                                                  activity = audioplayer;
                                                  item = audioitem;
                                              }

                                              @Override
                                              public final void onLoaded(TrackInfo trackinfo) {
                                                  // Dialog 3 is removed before any fields change or
                                                  // dialog 2 is shown.
                                                  activity.removeDialog(3);
                                                  // The blink is stopped before any field changes, as
                                                  // in Audio567789ShowTrackInfoRunnable.
                                                  activity.stopTitleBlink();
                                                  activity.trackTitle = item.title;
                                                  // Null track info clears artist, album and genre.
                                                  // Values from a previously edited track are
                                                  // therefore not shown.
                                                  if (trackinfo != null) {
                                                      activity.trackArtist = trackinfo.artist;
                                                      activity.trackAlbum = trackinfo.album;
                                                      activity.trackGenre = trackinfo.year;
                                                  } else {
                                                      activity.trackArtist = "";
                                                      activity.trackAlbum = "";
                                                      activity.trackGenre = "";
                                                  }
                                                  // The comment is always cleared, whatever the track
                                                  // info contains.
                                                  activity.trackComment = "";
                                                  // trackPath takes the item's description, the same
                                                  // as in the fallback runnable.
                                                  activity.trackPath = item.description;
                                                  activity.savePlaybackState();
                                                  // Set before showDialog(2), so the flag is already
                                                  // true when the dialog is created.
                                                  activity.editingTrackInfo = true;
                                                  // Here the menu item is refreshed after the fields
                                                  // are filled, just before dialog 2 opens.
                                                  activity.updateRefreshMenuItem();
                                                  activity.showDialog(2);
                                              }
                                          }
