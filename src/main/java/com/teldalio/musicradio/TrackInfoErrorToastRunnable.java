/*
 * Closes the radio's dialog 3 and shows a long toast saying track info could not be fetched, with
 * the radio as the toast's context.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorToastRunnable implements Runnable {
    
    final Radio261493 radio;

    TrackInfoErrorToastRunnable(Radio261493 radio) {
        this.radio = radio;
    }
        
    @Override
    public final void run() {
        radio.removeDialog(3);            
        
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
