/*
 * Failure path for Audio567791: removes dialog 3 and shows a long toast, opening no dialog and
 * changing no track field.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567791TrackInfoErrorRunnable implements Runnable {
    final Audio567791 activity;

    Audio567791TrackInfoErrorRunnable(Audio567791 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
