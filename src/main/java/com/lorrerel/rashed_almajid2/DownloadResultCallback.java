/*
 * Forwards a download result for one AudioItem to its Audio567795 for display; errors with code -1
 * or -3 only store their text in lastBadHtml.
 */
package com.lorrerel.rashed_almajid2;

final class DownloadResultCallback implements Downloads.DownloadCallback {
	final Audio567795 audio;
	final AudioItem item;
	
	DownloadResultCallback(Audio567795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String text, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = text;
		}
	}
}
