/*
 * Ends a track info lookup that failed by removing dialog 3 and showing a long toast with the
 * error message.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261579$18 implements Runnable {
    final /* synthetic */ Radio261579 this$0;
    
    Radio261579$18(final Radio261579 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
