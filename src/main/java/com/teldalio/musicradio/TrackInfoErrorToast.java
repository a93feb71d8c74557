package com.teldalio.musicradio;

import android.widget.Toast;

/**
 * Displays toast that notifies user of error getting track info.
 */
final class TrackInfoErrorToast implements Runnable {
    
    final Radio261580 radio;

    /**
     * Class constructor.
     * @param radio the parent radio activity
     */
    TrackInfoErrorToast(Radio261580 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed so it does not stay open after the failure is reported.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
