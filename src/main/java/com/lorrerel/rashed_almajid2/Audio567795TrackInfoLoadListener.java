/*
 * Listener for one AudioItem that ends the wait on dialog 3. It stops the blinking and writes
 * title and description from the item, and artist, album and year from the loaded TrackInfo. It
 * then refreshes the menu and list before opening dialog 2.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Copies loaded metadata into the activity's track info fields and opens dialog 2.
 */
final class Audio567795TrackInfoLoadListener implements LoadListener {
	final Audio567795 audio;
	final AudioItem item;
	
	Audio567795TrackInfoLoadListener(Audio567795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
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
		// Unlike refreshList below, this runs while showingTrackInfo still holds its earlier
		// value.
		audio.updateRefreshMenu();
		audio.showingTrackInfo = true;
		audio.refreshList();
		// Shown last, so the dialog reads the fields set above.
		audio.showDialog(2);
	}
}
