/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261558$18 implements Runnable {
    final Radio261558 radio;

    Radio261558$18(Radio261558 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
