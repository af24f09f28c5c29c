/*
 * Ends a failed track info request: dialog 3 is removed and the unable_to_get_track_info text is
 * shown as a long toast.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567786TrackInfoErrorRunnable
  implements Runnable
{
  final Audio567786 activity;

  Audio567786TrackInfoErrorRunnable(Audio567786 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
