/*
 * Runnable that closes dialog 3 and opens dialog 2 for one AudioItem, with artist, album, year and
 * the station field set to empty strings. It saves playlist state and sets showingTrackInfo before
 * showDialog(2), so the flag is already true when the dialog is asked for.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567800ShowTrackInfoRunnable implements Runnable {

	final Audio567800 activity;

	/** Binds to an outer class final local variable */
	final AudioItem item;

	Audio567800ShowTrackInfoRunnable(Audio567800 activity, AudioItem item) {
		this.activity = activity;
		this.item=item;
	}

	@Override
	public void run() {
		// Same result as a load with no track info, leaving only the title and description. The
		// refresh animation starts before the fields are filled.
		activity.removeDialog(3);
		activity.showTitleBlink();
		activity.startRefreshAnimation();
		activity.trackInfoTitle= item.title;
		activity.trackInfoArtist="";
		activity.trackInfoAlbum="";
		activity.trackInfoYear="";
		activity.trackInfoShoutcast="";
		activity.trackInfoDescription=item.description;
		activity.savePlaylistState();
		activity.showingTrackInfo=true;
		activity.showDialog(2);
	}
}
