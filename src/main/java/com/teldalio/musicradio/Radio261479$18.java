/*
 * Removes dialog 3 on the radio and shows a long toast with the unable_to_get_track_info string.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261479$18 implements Runnable {
    final Radio261479 radio;

    Radio261479$18(Radio261479 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
