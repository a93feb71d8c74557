/*
 * Download listener bound to one Radio261478 and AudioItem: it passes a stream status result on
 * through access$3100 and, only for error codes -3 and -1, stores the error text in lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261478$15 implements StreamInfoTask2.DownloadListener {
    final Radio261478 radio;
    final AudioItem item;

    Radio261478$15(Radio261478 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onResult(StreamStatus streamStatus) {
        Radio261478.access$3100(radio, item, streamStatus);
    }
    @Override
    public final void onError(String bad, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = bad;
        }
    }
}
