/*
 * A download callback that hands a successful result, with the held item, to showTrackInfoDialog;
 * errors only update lastBadHtml.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567792TrackLookupCallback
		implements Downloads.DownloadCallback {
	final Audio567792 audio;
	final AudioItem item;

	Audio567792TrackLookupCallback(Audio567792 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfoDialog(item, result);
		return;
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -1 and -3 keep the message
		if (errorCode == -1 || errorCode == -3)
			audio.lastBadHtml = errorMessage;
		return;
	}

}
