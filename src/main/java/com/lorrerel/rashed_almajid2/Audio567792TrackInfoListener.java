/*
 * A LoadListener that copies the item's title and description into Audio567792's track-info fields
 * once loading finishes. It adds artist, album and year when a result arrives, then saves the list
 * position and shows dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567792TrackInfoListener
		implements LoadListener {
	final Audio567792 audio;
	final AudioItem item;

	Audio567792TrackInfoListener(Audio567792 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTimeBlink();
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.saveListPosition();
		audio.showingTrackInfo = true;
		audio.showRefreshAction();
		audio.showDialog(2);
		return;
	}

}
