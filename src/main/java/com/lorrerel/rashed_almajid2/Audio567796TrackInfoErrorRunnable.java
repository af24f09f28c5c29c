/*
 * Runnable for a failed track info load: it removes dialog 3 and shows a long toast, leaving all
 * track fields unchanged.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

  final class Audio567796TrackInfoErrorRunnable implements Runnable {
    final Audio567796 outer;

    Audio567796TrackInfoErrorRunnable(Audio567796 outer) {
      this.outer = outer;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
