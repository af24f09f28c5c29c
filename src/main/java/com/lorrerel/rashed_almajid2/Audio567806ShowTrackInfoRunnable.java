/*
 * Fills Audio567806's track info fields from the AudioItem alone, blanking artist, album, year and
 * the Shoutcast field. It then saves playlist state, sets showingTrackInfo and shows dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567806ShowTrackInfoRunnable implements Runnable {
	final Audio567806 audio;
	final AudioItem item;

	Audio567806ShowTrackInfoRunnable(Audio567806 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.updateRefreshAction();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaylistState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
