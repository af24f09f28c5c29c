/*
 * Fills the owning Audio567805's info fields from an AudioItem alone, saves playback state, sets
 * trackInfoShown and opens dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567805ShowTrackInfoRunnable implements Runnable{

	final Audio567805 audio;

	final AudioItem item;

	Audio567805ShowTrackInfoRunnable(Audio567805 papercast, AudioItem papercastitem)
	{
		audio = papercast;
		item = papercastitem;
	}

	@Override
	public final void run()
	{
		// Used when no track info is available: dialog 3 is removed and the item's details are
		// shown.
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.updateRefreshMenuItem();
		audio.infoTitle = item.title;
		// Artist, album, year and comment are blanked so values from an earlier track do not show.
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.savePlaybackState();
		// The flag is set before showDialog(2) is called, so it is already true when that dialog
		// is requested.
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
