/*
 * Download listener bound to one Radio261488 and one AudioItem: each status code is passed,
 * together with the item, to access$3100.
 */
package com.teldalio.musicradio;

final class Radio261488$15 implements StreamInfoDownloader.DownloadListener {
    final Radio261488 this$0;
    final AudioItem val$item;


    Radio261488$15(Radio261488 radio, final AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onStatus(final StreamStatus code) {
        Radio261488.access$3100(Radio261488$15.this.this$0, Radio261488$15.this.val$item, code);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only these two error codes save the HTML into lastBadHtml; the listener ignores every
        // other code.
        if (status == -3 || status == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
