/*
 * Unlike the other track-info runnables, it opens no dialog of its own and changes no track field
 * or flag on Audio567789. Its only effects are the dialog removal and a long toast.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

      /**
       * Failure path: closes dialog 3 and tells the user the track info could not be fetched.
       */
      final class Audio567789TrackInfoErrorRunnable implements Runnable {
                                                      final Audio567789 activity;

                                                      Audio567789TrackInfoErrorRunnable(Audio567789 audioplayer) {
                                                          activity = audioplayer;
                                                      }

                                                      @Override
                                                      public final void run() {
                                                          // The managed dialog 3 is discarded, so a later
                                                          // showDialog(3) rebuilds it.
                                                          activity.removeDialog(3);
                                                          Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                                      }
                                                  }
