/*
 * Takes TrackInfo, which may be null, for one AudioItem and writes it, with the item's title and
 * description, into Audio567806's trackInfo fields. It then saves playlist state and shows dialog
 * 2. Dialog 3 is removed and blinking stopped first. updateRefreshAction runs only after
 * showingTrackInfo is true, unlike in Audio567806ShowTrackInfoRunnable, where it runs before the
 * fields change.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567806TrackInfoLoadListener implements LoadListener {
	final Audio567806 audio;
	final AudioItem item;

	Audio567806TrackInfoLoadListener(Audio567806 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so values from a previously shown track are
		// not displayed.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here, whether or not info was returned.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.savePlaylistState();
		// The flag is set before the dialog is shown, so it is already true when dialog 2 appears.
		audio.showingTrackInfo = true;
		audio.updateRefreshAction();
		audio.showDialog(2);
	}
}
