/*
 * Failure path of a track-info request on Audio567803. run is its only method, and it changes no
 * track-info field or flag, so the earlier dialog state stays as it was.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

/**
 * Removes the dialog with id 3 and shows the error toast, using the owner as its Context.
 */
final class Audio567803TrackInfoErrorRunnable implements Runnable {
    private final Audio567803 owner;

    Audio567803TrackInfoErrorRunnable(Audio567803 owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
