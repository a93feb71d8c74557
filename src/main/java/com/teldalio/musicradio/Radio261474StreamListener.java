package com.teldalio.musicradio;

/**
 * A StreamInfoTask2.DownloadListener implementation that shows the stream status
 * and keeps the page of certain errors.
 */
final class Radio261474StreamListener implements StreamInfoTask2.DownloadListener {

    final Radio261474 radio;
    final AudioItem item;

    Radio261474StreamListener(final Radio261474 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatusUpdate(final StreamStatus status) {
        radio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // The page is kept only for error codes -3 and -1. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // The stored page is overwritten by each later matching error.
            radio.lastBadHtml = html;
        }
    }
}
