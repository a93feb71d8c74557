/*
 * Download listener for one AudioItem: on completion it has the activity show that item's track
 * info with the stream status, and on certain errors it keeps the returned text on the activity.
 */
package com.teldalio.musicradio;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {
    final Radio261599 radio;
    final AudioItem item;

    @Override
    public final void onComplete(StreamStatus paramStreamStatus) {
        radio.showTrackInfo(item, paramStreamStatus);
    }

    TrackDownloadListener(Radio261599 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String lastBadHtml, int paramInt) {
        // Only error codes -3 and -1 keep the text; other codes are ignored.
        if ((paramInt == -3)
                || (paramInt == -1)) {
            radio.lastBadHtml = lastBadHtml;
        }
    }
}
