/*
 * Passes a stream-info download's track result, with the captured AudioItem, to
 * Radio261589.access$3100, and stores the HTML reported with retcode -3 or -1 in lastBadHtml on
 * the enclosing Radio261589.
 */
package com.teldalio.musicradio;

final class Radio261589$15 implements StreamInfoTask2.DownloadListener {

    final Radio261589 this$0;
    final AudioItem val$item;

    Radio261589$15(Radio261589 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onTrackResult(StreamStatus status) {
        Radio261589.access$3100(this$0, val$item, status);
    }

    @Override
    public final void onStatus(String html, int retcode) {
        if ((retcode == -3) || (retcode == -1)) {
            this$0.lastBadHtml = html;
        }
    }
}
