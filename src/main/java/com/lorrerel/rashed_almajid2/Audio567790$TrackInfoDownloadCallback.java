/*
 * A download callback for one AudioItem: a result is passed to audio.showTrackInfo, and for two
 * specific error codes the returned data is stored in audio.lastBadHtml.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567790$TrackInfoDownloadCallback implements Downloads.DownloadCallback {

	final Audio567790 audio;

	final AudioItem item;

	Audio567790$TrackInfoDownloadCallback(Audio567790 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String data, int resultCode) {
		// Only codes -3 and -1 store the data; any other code is ignored, and nothing is shown to
		// the user here.
		switch (resultCode) {
			case -3:
			case -1:
				audio.lastBadHtml = data;
		}
	}
}
