/*
 * Removes dialog 3 from the owning Audio567806 and shows a long toast with the
 * unable_to_get_track_info string, using audio as the Context.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567806TrackInfoErrorRunnable implements Runnable {
	final Audio567806 audio;

	Audio567806TrackInfoErrorRunnable(Audio567806 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
