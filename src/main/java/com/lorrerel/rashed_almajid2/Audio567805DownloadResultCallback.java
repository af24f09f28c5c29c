/*
 * Receives the outcome of a download started for one AudioItem. A successful result is passed,
 * together with that item, to the owning Audio567805. An error message is stored on it only for
 * two specific status codes.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567805DownloadResultCallback implements Downloads.DownloadCallback{
	
    final Audio567805 audio;

    final AudioItem item;

    Audio567805DownloadResultCallback(Audio567805 papercast, AudioItem papercastitem)
    {
        audio = papercast;
        item = papercastitem;
    }
	
    @Override
    public final void onError(String errMessage, int status)
    {
        // Only statuses -3 and -1 keep the message; every other status is dropped without a trace.
        switch(status){
        default:
            return;

        case -3:
        case -1:
            break;
        }
        // This overwrites any earlier message, and nothing here clears it.
        audio.lastErrorMessage = errMessage;
    }

    @Override
    public final void onResult(AudioResult trackInfo)
    {
        // Hands the fetched metadata on together with the item it was requested for.
        audio.showTrackInfo(item, trackInfo);
    }
}
