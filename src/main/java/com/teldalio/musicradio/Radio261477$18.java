/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a toast on the
 * Radio261477 context.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261477$18 implements Runnable {
    final Radio261477 radio;
    
    Radio261477$18(final Radio261477 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
