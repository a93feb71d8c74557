/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast on the radio.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261564$18 implements Runnable {

    final Radio261564 radio;

    Radio261564$18(Radio261564 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
