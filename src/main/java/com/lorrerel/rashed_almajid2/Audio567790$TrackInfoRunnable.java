/*
 * Does the same as the load listener when no TrackInfo is available: it closes dialog 3, leaves
 * every field except title and description empty, saves state and opens dialog 2. Here the refresh
 * animation starts before the fields are set.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567790$TrackInfoRunnable implements Runnable {

	final Audio567790 audio;

	final AudioItem item;

	Audio567790$TrackInfoRunnable(Audio567790 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.startRefreshAnimation();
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
