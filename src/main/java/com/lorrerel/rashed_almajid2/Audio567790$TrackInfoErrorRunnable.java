/*
 * A Runnable that removes dialog 3 on audio and shows a long toast saying track info could not be
 * fetched.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567790$TrackInfoErrorRunnable implements Runnable {

	final Audio567790 audio;

	Audio567790$TrackInfoErrorRunnable(Audio567790 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// audio is the toast's Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
