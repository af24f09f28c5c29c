/*
 * Runnable for the failure path of a track-info lookup. Unlike the success paths, it changes no
 * info fields or trackInfoShown, so their earlier values stay in place.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

/**
 * Clears dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio567788TrackInfoErrorRunnable implements Runnable {
    final Audio567788 activity;

    Audio567788TrackInfoErrorRunnable(final Audio567788 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
