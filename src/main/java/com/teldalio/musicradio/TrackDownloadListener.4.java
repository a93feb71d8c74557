/*
 * Passes a download task's status updates for one audio item to the Radio261575 instance, and
 * stores the returned HTML in lastBadHtml only for error codes -3 and -1.
 */
package com.teldalio.musicradio;

final class TrackDownloadListener implements StreamInfoTask2.DownloadListener {

    final Radio261575 radio;
    final AudioItem item;

    TrackDownloadListener(Radio261575 ctx, AudioItem pItem) {
        radio = ctx;
        item = pItem;
    }

    @Override
    public final void onStatusUpdate(StreamStatus status) {
        radio.updateStreamStatus(item, status);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            radio.lastBadHtml = html;
        }
    }
}
