/*
 * Receives the result of a metadata read for one item and hands it to the Audio567804 screen. It
 * removes progress dialog 3, stops the blinking, and fills the track-info fields, with title and
 * description always taken from the item. It then saves playlist state, refreshes the refresh
 * action and opens dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567804TrackInfoLoadListener implements LoadListener
{
	final Audio567804 audio;
	final AudioItem item;

	Audio567804TrackInfoLoadListener(Audio567804 activity, AudioItem audioItem)
	{
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.stopBlinking();

		audio.trackInfoTitle = item.title;

		// When trackInfo is null, artist, album and year are cleared so values from an earlier
		// track are not shown.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The shoutcast field is cleared for every result here, because TrackInfo supplies only
		// artist, album and year.
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;
		audio.savePlaylistState();
		// Fields are filled before showDialog(2), so the dialog is built from this item.
		audio.showingTrackInfo = true;

		audio.updateRefreshAction();

		audio.showDialog(2);
	}
}
