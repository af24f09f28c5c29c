/*
 * Runnable for the Audio567804 screen that opens the track-info dialog when no metadata is
 * available. It removes the progress dialog (id 3), stops the blinking, updates the refresh
 * action, fills the fields from the item alone and shows dialog 2.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567804ShowTrackInfoRunnable implements Runnable
{
	final Audio567804 audio;
	final AudioItem item;

	Audio567804ShowTrackInfoRunnable(Audio567804 activity, AudioItem audioItem)
	{
		super();
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// Shows the item with no track info, so every field is cleared except title and
		// description.
		audio.removeDialog(3);
		audio.stopBlinking();
		audio.updateRefreshAction();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Playlist state is saved before the flag is set and the dialog opened, the same order the
		// track-info load listener uses.
		audio.savePlaylistState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
