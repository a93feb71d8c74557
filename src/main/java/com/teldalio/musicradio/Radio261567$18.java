/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261567$18
implements Runnable {
    final /* synthetic */ Radio261567 radio;

    Radio261567$18( Radio261567 radio2 ) {
        this.radio = radio2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog( 3 );
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText( this.radio, R.string.unable_to_get_track_info, 1 ).show();
    }
}
