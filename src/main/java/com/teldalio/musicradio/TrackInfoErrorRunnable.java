/*
 * Runnable that closes dialog 3 and shows a long toast, with the radio as its context, saying the
 * track info could not be fetched; it leaves the track info fields unchanged.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio261486 radio;

    TrackInfoErrorRunnable(Radio261486 radio) {

        this.radio = radio;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
