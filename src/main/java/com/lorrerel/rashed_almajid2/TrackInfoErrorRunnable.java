/*
 * Removes dialog 3 from Audio567795 and shows a long toast that track info could not be retrieved.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio567795 audio;
	
	TrackInfoErrorRunnable(Audio567795 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
