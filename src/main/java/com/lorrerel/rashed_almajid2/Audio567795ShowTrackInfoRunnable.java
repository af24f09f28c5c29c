/*
 * Runnable that stops the blinking and refreshes the list, then fills the activity's track info
 * fields from the item and replaces dialog 3 with dialog 2.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Opens dialog 2 with only the item's title and description.
 */
final class Audio567795ShowTrackInfoRunnable implements Runnable {
	final Audio567795 audio;
	final AudioItem item;

	Audio567795ShowTrackInfoRunnable(Audio567795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.refreshList();
		audio.trackInfoTitle = item.title;
		// Cleared so values from a previous track do not appear.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs before showingTrackInfo is set, so updateRefreshMenu still sees the flag's earlier
		// value.
		audio.updateRefreshMenu();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
