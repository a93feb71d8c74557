package com.teldalio.musicradio;

import android.widget.Toast;

/**
 * Closes the track info loading dialog and displays an error message.
 */
final class Radio261474ErrorRunnable implements Runnable {

    final Radio261474 radio;

    Radio261474ErrorRunnable(final Radio261474 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so the error never shows behind a dialog that is
        // still open.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
