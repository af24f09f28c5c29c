/*
 * Removes dialog 3 from the Audio567787 context and reports the failure with a long toast of the
 * unable_to_get_track_info string.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	@Override
	public final void run() {
		// Remove the dialog
		audio.removeDialog(3);

		// Error
		Toast.makeText(audio,
			       R.string.unable_to_get_track_info,
			       Toast.LENGTH_LONG).show();
	}

	UnableToGetInfoRunnable(Audio567787 audio)
	{
		this.audio = audio;
	}

	private final Audio567787 audio;
}
