/*
 * Download listener bound to one Radio261477 and AudioItem: a result is forwarded with that item
 * to Radio261477.access$3100, and an error with code -3 or -1 stores its message in lastBadHtml,
 * while other codes are ignored.
 */
package com.teldalio.musicradio;

final class Radio261477$15 implements MetadataTask.DownloadListener {
    final Radio261477 radio;
    final AudioItem item;
    
    Radio261477$15(final Radio261477 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        Radio261477.access$3100(this.radio, this.item, trackResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = s;
        }
    }
}
