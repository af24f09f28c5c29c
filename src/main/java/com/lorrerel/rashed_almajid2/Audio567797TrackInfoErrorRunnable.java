/*
 * Runnable for a failed track-info lookup on Audio567797: it removes dialog 3 and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567797TrackInfoErrorRunnable implements Runnable {
  final Audio567797 activity;

  Audio567797TrackInfoErrorRunnable(Audio567797 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // no more dialog
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
