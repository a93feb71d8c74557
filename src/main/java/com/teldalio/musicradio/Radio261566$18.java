/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the radio.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261566$18 implements Runnable {
    final Radio261566 radio;

    Radio261566$18(Radio261566 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
