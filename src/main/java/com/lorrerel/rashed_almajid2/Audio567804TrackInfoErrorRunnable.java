/*
 * Posted when a track-info lookup has nothing to look up: removes the Audio567804 progress dialog
 * (id 3) and shows a long toast saying track info is unavailable.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567804TrackInfoErrorRunnable implements Runnable
{
	final Audio567804 audio;

	Audio567804TrackInfoErrorRunnable(Audio567804 activity)
	{
		super();
		audio = activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
