/*
 * Binds one Downloads task to one Audio567798 and the AudioItem it was started for. A result goes
 * to showTrackInfo together with that captured item. An error goes through a switch that falls
 * through from -3 to -1 and has no default, so any other code leaves lastBadHtml unchanged.
 */
package com.lorrerel.rashed_almajid2;

/**
 * Download callback bound to one activity and one audio item.
 */
final class Audio567798DownloadResultCallback implements Downloads.DownloadCallback {

    final Audio567798 outer;
    final AudioItem currentAudioItem;

    Audio567798DownloadResultCallback(Audio567798 activity, AudioItem audioitem) {
        outer = activity;
        currentAudioItem = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Remember the value reported with result code -3 or -1.
        switch(i) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(AudioResult audioresult) {
        outer.showTrackInfo(currentAudioItem, audioresult);
    }
}
