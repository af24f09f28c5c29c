package com.lorrerel.rashed_almajid2;

final class AudioItemLoadListener implements com.lorrerel.rashed_almajid2.LoadListener
{
    final Audio567784 activity;
    final AudioItem item;

    AudioItemLoadListener(final com.lorrerel.rashed_almajid2.Audio567784 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Track fields become empty strings when trackInfo is null, so they are never left null.
     * trackInfoReady is set after savePlaylistState and before updateRefreshAction; dialog 2 is shown last.
     */
    @Override
    public final void onLoaded(final TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();

        this.activity.itemTitle = this.item.title;
        if (trackInfo != null)
        {
            this.activity.trackTitle  = trackInfo.title;
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum  = trackInfo.album;
        }
        else
        {
            this.activity.trackTitle  = "";
            this.activity.trackArtist = "";
            this.activity.trackAlbum  = "";
        }
        this.activity.trackNotes = "";
        this.activity.itemImage = this.item.description;
        this.activity.savePlaylistState();
        this.activity.trackInfoReady = true;
        this.activity.updateRefreshAction();
        this.activity.showDialog(2);
    }
}
