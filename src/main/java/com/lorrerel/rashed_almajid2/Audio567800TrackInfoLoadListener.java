/*
 * Listener for a finished metadata load on one AudioItem. It writes Audio567800's trackInfo
 * fields, taking title and description from the item and artist, album and year from the TrackInfo
 * when that is non-null. It then saves playlist state, sets showingTrackInfo, starts the refresh
 * animation and shows dialog 2. The station field is always cleared.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567800TrackInfoLoadListener implements LoadListener {

	final Audio567800 activity;

	/** Binds to an outer class final local variable */
	final AudioItem item;

	Audio567800TrackInfoLoadListener(Audio567800 activity, AudioItem item) {
		this.activity = activity;
		this.item=item;
	}

	@Override
	public void onLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		activity.removeDialog(3);
		activity.showTitleBlink();
		
		activity.trackInfoTitle= item.title;
		// Null info clears artist, album and year so values from a previous track do not show.
		if (trackInfo!=null) {
			activity.trackInfoArtist=trackInfo.artist;
			activity.trackInfoAlbum=trackInfo.album;
			activity.trackInfoYear=trackInfo.year;
		}
		else {
			activity.trackInfoArtist="";
			activity.trackInfoAlbum="";
			activity.trackInfoYear="";
		}
		activity.trackInfoShoutcast="";
		activity.trackInfoDescription=item.description;
		// The fields must all be set before this call, so that the dialog shows them.
		activity.savePlaylistState();
		activity.showingTrackInfo=true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}
}
