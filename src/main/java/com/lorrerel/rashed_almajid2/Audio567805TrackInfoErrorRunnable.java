/*
 * Takes down dialog 3 on the owning Audio567805 and shows a long toast saying track info could not
 * be obtained; audio serves as the Toast's Context.
 */
package com.lorrerel.rashed_almajid2;

import android.widget.Toast;

final class Audio567805TrackInfoErrorRunnable implements Runnable{

	final Audio567805 audio;

	Audio567805TrackInfoErrorRunnable(Audio567805 papercast)
	{
		audio = papercast;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
