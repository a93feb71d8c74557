/*
 * Relays status updates from one audio item's stream download to the owning Radio261579 and keeps
 * the page text from some failed results.
 */
package com.teldalio.musicradio;

final class Radio261579$15 implements StreamInfoTask2.DownloadListener {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio261579 this$0;
    
    Radio261579$15(final Radio261579 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onStatus(final StreamStatus streamStatus) {
        this.this$0.handleStreamStatus(this.item, streamStatus);
    }
    
    @Override
    public final void onResult(final String lastBadHtml, final int n) {
        // Only result codes -3 and -1 store the text; any other code leaves the earlier
        // lastBadHtml as it was.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
