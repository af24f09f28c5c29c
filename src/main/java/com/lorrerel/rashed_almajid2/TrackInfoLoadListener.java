/*
 * Shows the track-info dialog once a TrackInfo has loaded, taking artist, album and year from it
 * when present and using empty strings when it is null; title and description always come from the
 * AudioItem.
 */
package com.lorrerel.rashed_almajid2;

final class TrackInfoLoadListener implements LoadListener {
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		// Remove the dialog
		audio.removeDialog(3);

		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;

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

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;

		// Unlike ShowTrackInfoRunnable, refreshTrackInfo runs here after the fields are set and
		// the views updated.
		audio.refreshTrackInfo();

		// Show the final dialog
		audio.showDialog(2);
	}

	TrackInfoLoadListener(Audio567787 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	private final Audio567787 audio;
	private final AudioItem item;
}
