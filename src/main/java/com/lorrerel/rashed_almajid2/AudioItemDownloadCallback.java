/*
 * Only error kinds -3 and -1 store the message in the activity's errorMessage field, and every
 * other kind is ignored; a result is passed on together with the item this callback was built
 * with.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Download callback tied to one activity and item; a completed result goes to showTrackInfo.
 */
final class AudioItemDownloadCallback implements com.lorrerel.rashed_almajid2.Downloads.DownloadCallback
{
    final Audio567784 activity;
    final AudioItem item;

    AudioItemDownloadCallback(final com.lorrerel.rashed_almajid2.Audio567784 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult result)
    {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final java.lang.String message, final int kind)
    {
        switch (kind)
        {
            case -3:
            case -1:
                activity.errorMessage = message;
                break;
        }
    }
}
