/*
 * Fills Audio567792's track-info fields from the item alone, then saves the list position and
 * shows dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567792TrackInfoRunnable
		implements Runnable {
	final Audio567792 audio;
	final AudioItem item;

	Audio567792TrackInfoRunnable(Audio567792 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTimeBlink();
		audio.showRefreshAction();
		audio.trackInfoTitle = item.title;
		// No lookup result is used here, so artist, album, year and shoutcast are always blank.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.saveListPosition();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		return;
	}

}
