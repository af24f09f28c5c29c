/*
 * Removes dialog 3 from the Audio584442 screen and shows a long toast saying that the track info
 * could not be got.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio584442TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio584442 activity;
    
    Audio584442TrackInfoErrorRunnable(Audio584442 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
