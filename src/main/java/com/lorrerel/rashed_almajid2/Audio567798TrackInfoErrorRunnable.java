/*
 * Runnable for the failure path of a track-info request on Audio567798. It holds only the
 * activity, which also serves as the toast's Context.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567798TrackInfoErrorRunnable implements Runnable {

    final Audio567798 outer;

    Audio567798TrackInfoErrorRunnable(Audio567798 activity) {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
