/*
 * Removes dialog 3 from the Audio567794 instance and shows a long toast saying the track info
 * could not be fetched.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567794_TrackInfoErrorRunnable implements Runnable {
    final Audio567794 audio;

    Audio567794_TrackInfoErrorRunnable(final Audio567794 pAudio) {
        this.audio = pAudio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
