/*
 * Removes dialog 3 and shows a long Toast built from the string resource unable_to_get_track_info.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261572$18 implements Runnable
{
    final Radio261572 this$0;
    
    Radio261572$18(final Radio261572 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
