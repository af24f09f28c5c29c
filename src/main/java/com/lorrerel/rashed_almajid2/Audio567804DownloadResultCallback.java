/*
 * Carries the outcome of a Downloads lookup back to the Audio567804 screen. A result is passed
 * with the same item to showTrackInfo. An error with code -3 or -1 only stores its message in
 * lastError.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567804DownloadResultCallback implements Downloads.DownloadCallback
{
	final Audio567804 audio;
	final AudioItem item;

	Audio567804DownloadResultCallback(Audio567804 activity, AudioItem audioItem)
	{
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message in lastError. Other codes are ignored.
		switch (code)
		{
		case -3:
		case -1:
			audio.lastError = message;

		default:
		}
	}
}
