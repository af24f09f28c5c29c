/*
 * Passes a successful download result with its AudioItem to Audio567806.showTrackInfo. The error
 * path only writes to lastBadHtml and never triggers any display.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567806DownloadResultCallback implements Downloads.DownloadCallback {
	final Audio567806 audio;
	final AudioItem item;

	Audio567806DownloadResultCallback(Audio567806 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned text.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
