/*
 * Removes dialog 3 from the Radio261575 instance, then shows a long toast saying track info could
 * not be obtained.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio261575 radio;

    TrackInfoErrorRunnable(Radio261575 context) {
        radio = context;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
