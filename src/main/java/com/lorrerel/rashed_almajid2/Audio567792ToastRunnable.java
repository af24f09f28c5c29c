package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567792ToastRunnable
		implements Runnable {
	final Audio567792 audio;

	Audio567792ToastRunnable(Audio567792 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
		return;
	}

}
