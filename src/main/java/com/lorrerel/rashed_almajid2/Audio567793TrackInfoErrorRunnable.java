/*
 * Runnable for the failed track info path: it closes dialog 3 and shows a long toast, leaving the
 * activity's track fields and receiver untouched.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567793TrackInfoErrorRunnable implements Runnable {
    final Audio567793 activity;

    Audio567793TrackInfoErrorRunnable(final Audio567793 activity) {
        this.activity = activity;
    }

    /**
     * Only closes dialog 3 and shows a toast. No track fields change and dialog 2 is not shown.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(this.activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
