/*
 * Listener tied to one radio and one AudioItem: it passes stream status updates to
 * Radio261564.access$3100 along with that item, and for download results with status -3 or -1 it
 * keeps the HTML in radio.lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261564$15 implements StreamInfoTask2.DownloadListener {

    final Radio261564 radio;

    final AudioItem item;

    Radio261564$15(Radio261564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamStatus(StreamStatus status) {
        Radio261564.access$3100(radio, item, status);
    }

    @Override
    public final void onDownloadResult(String html, int status) {
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
