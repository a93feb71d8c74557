/*
 * Forwards a stream download's result for one AudioItem to Radio261572 through access$3100, and
 * keeps the message of errors with code -3 or -1 in downloadError; other codes are dropped.
 */
package com.teldalio.musicradio;

final class Radio261572$15 implements StreamDownloader.DownloadListener
{
    final AudioItem val$item;
    final Radio261572 this$0;
    
    Radio261572$15(final Radio261572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final StreamStatus result) {
        Radio261572.access$3100(this.this$0, this.val$item, result);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.this$0.downloadError = message;
        }
    }
}
