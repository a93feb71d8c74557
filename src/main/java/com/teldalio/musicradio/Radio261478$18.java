/*
 * Removes dialog 3 from the given Radio261478 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261478$18 implements Runnable {
    final Radio261478 radio;

    Radio261478$18(Radio261478 this$0) {
        this.radio = this$0;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
