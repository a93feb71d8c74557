/*
 * Removes dialog 3 on the enclosing Radio261589 and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261589$18 implements Runnable {

    final Radio261589 this$0;

    Radio261589$18(Radio261589 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
