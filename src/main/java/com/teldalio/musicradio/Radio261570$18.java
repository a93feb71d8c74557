/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261570$18 implements Runnable
{
    final Radio261570 radio;
    
    Radio261570$18(final Radio261570 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
