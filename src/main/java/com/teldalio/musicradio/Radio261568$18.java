/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261568$18 implements Runnable
{
    Radio261568$18(Radio261568 radio)
    {
        this.radio = radio;
    }


    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }


    final Radio261568 radio;
}
