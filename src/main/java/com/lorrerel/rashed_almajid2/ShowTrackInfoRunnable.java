/*
 * Fills the Audio567787 track-info fields from the AudioItem's title and description only, blanks
 * artist, album, year and shoutcast, updates the views and then shows dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		// Remove the dialog
		audio.removeDialog(3);

		audio.clearTrackInfo();

		audio.refreshTrackInfo();

		// Set after clearTrackInfo and refreshTrackInfo, so updateTrackInfoViews shows these
		// values.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();

		audio.showingTrackInfo = true;

		// Show the initialized dialog
		audio.showDialog(2);
	}

	ShowTrackInfoRunnable(Audio567787 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	private final Audio567787 audio;
	private final AudioItem item;

}
