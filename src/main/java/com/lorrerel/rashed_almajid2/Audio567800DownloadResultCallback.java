/*
 * Hands the outcome of a Downloads task to Audio567800. onResult passes the captured item and the
 * AudioResult to showTrackInfo, and onError may record the error page in lastBadHtml. Both methods
 * read only the fields set at construction.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Download callback tied to one item, so the fields it fills always belong to that item.
 */
final class Audio567800DownloadResultCallback implements Downloads.DownloadCallback {

	final Audio567800 activity;

	/** Binds to an outer class final local variable */
	final AudioItem item;

	Audio567800DownloadResultCallback(Audio567800 activity, AudioItem item) {
		this.activity = activity;
		this.item=item;
	}

	@Override
	public void onResult(AudioResult info) {
		activity.showTrackInfo(this.item, info);
	}

	@Override
	public void onError(String html, int result) {
		// Keeps the HTML only for result codes -3 and -1. Any other code leaves the last stored
		// HTML in place.
		if (result==-3 || result==-1)
			activity.lastBadHtml=html;
	}
}
