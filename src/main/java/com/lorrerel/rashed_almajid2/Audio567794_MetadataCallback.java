/*
 * Receives the outcome of a download started for one AudioItem and passes it back to Audio567794.
 * A result goes with the item to showTrackInfo, while an error updates lastHtml only for the
 * response codes listed.
 */
package com.lorrerel.rashed_almajid2;

final class Audio567794_MetadataCallback implements Downloads.DownloadCallback {
    final Audio567794 audio;

    final AudioItem item;

    Audio567794_MetadataCallback(final Audio567794 pAudio, final AudioItem pItem) {
        this.audio = pAudio;
        this.item = pItem;
    }

    @Override
    public final void onResult(final AudioResult pResult) {
        // The item captured at construction goes with the result, so the result stays tied to the
        // track the request was made for.
        this.audio.showTrackInfo(this.item, pResult);
    }

    @Override
    public final void onError(final String pHtml, final int pResponseCode) {
        // For -3 and -1 the HTML is kept on lastHtml; other codes leave it unchanged.
        switch (pResponseCode) {
            case -3:
                // Fall through...

            case -1:
                this.audio.lastHtml = pHtml;
                break;

            default:
                break;
        }

    }
}
