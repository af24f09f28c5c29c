/*
 * When track info finishes loading, this listener closes dialog 3 and stops blinking. It fills
 * audio's track-info fields from the item and from the TrackInfo, saves playlist state, starts the
 * refresh animation and opens dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567790$TrackInfoLoadListener implements LoadListener {

	final Audio567790 audio;

	final AudioItem item;

	Audio567790$TrackInfoLoadListener(Audio567790 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		// With null info, artist, album and year are set to empty strings, so only the item's
		// title and description remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaylistState();
		audio.showingTrackInfo = true;

		audio.startRefreshAnimation();
		audio.showDialog(2);
	}
}
