/*
 * Failure path of a track-info request on Audio567800. The runnable holds only the activity, which
 * it also uses as the toast's Context.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567800TrackInfoErrorRunnable implements Runnable {

	final Audio567800 activity;

	Audio567800TrackInfoErrorRunnable(Audio567800 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Removes dialog 3 and shows a toast instead of the track info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
