/*
 * Receives TrackInfo, which may be null, for one AudioItem. It copies that info, with the item's
 * title and description, into the owning Audio567805's info fields before showing dialog 2. Unlike
 * Audio567805ShowTrackInfoRunnable, it refreshes the menu item after the fields and flag are set
 * rather than before.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567805TrackInfoLoadListener implements LoadListener{

	final Audio567805 audio;

	final AudioItem item;

	Audio567805TrackInfoLoadListener(Audio567805 papercast, AudioItem papercastitem)
	{
		audio = papercast;
		item = papercastitem;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is taken down before the fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.stopTitleBlink();
		audio.infoTitle = item.title;
		// With no track info, artist, album and year become empty; title and description always
		// come from the item.
		if(trackInfo == null)
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		} else
		{
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		// The comment is cleared even when track info is present.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.savePlaybackState();
		audio.trackInfoShown = true;
		audio.updateRefreshMenuItem();
		audio.showDialog(2);
	}
}
