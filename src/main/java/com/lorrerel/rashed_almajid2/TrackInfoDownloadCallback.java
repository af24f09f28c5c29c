/*
 * Passes a finished download to Audio567787.showTrackInfo together with the item it was created
 * for, and on failure stores the returned html only for error codes -3 and -1.
 */
package com.lorrerel.rashed_almajid2;

final class TrackInfoDownloadCallback implements Downloads.DownloadCallback {
    @Override
	public final void onResult(AudioResult result) {
		audio.showTrackInfo(item, result);
	}

    TrackInfoDownloadCallback(Audio567787 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onError(String html, int errorNumber) {

		// Keep the html only for these two codes
		switch (errorNumber) {
			case -3:
				// Fall through
			case -1:
				audio.lastBadHtml = html;
				break;
			// Any other code is ignored and leaves lastBadHtml unchanged.
			default:
				break;
		}

	}

    private final Audio567787 audio;
    private final AudioItem item;
}
