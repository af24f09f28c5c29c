package com.lorrerel.rashed_almajid2;

final class AudioItemUpdateTask implements java.lang.Runnable
{
    final Audio567784 activity;
    final AudioItem item;

    AudioItemUpdateTask(final Audio567784 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Same flow as AudioItemLoadListener but with no track info, so all track fields are cleared.
     * Here updateRefreshAction runs before the fields are filled.
     */
    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.updateRefreshAction();

        this.activity.itemTitle = this.item.title;
        this.activity.trackTitle = "";
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackNotes = "";
        this.activity.itemImage = this.item.description;
        this.activity.savePlaylistState();
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
