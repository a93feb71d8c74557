/*
 * Listener for a StreamInfoTask2 download that passes each stream status change, together with its
 * AudioItem, to Radio261590 through access$3100, and stores the HTML of results with code -1 or -3
 * in lastBadHtml.
 */
package com.teldalio.musicradio;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    final Radio261590 radio;
    final AudioItem item;

    TrackInfoDownloadListener(final Radio261590 radio261590, final AudioItem audioItem) {
        this.radio = radio261590;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadResult(final String html, final int resultCode) {
        if (resultCode == -3 || resultCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStatusChanged(StreamStatus streamStatus) {
        Radio261590.access$3100(this.radio, this.item, streamStatus);
    }
}
