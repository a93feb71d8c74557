/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261561$18
    implements Runnable
{

    Radio261561$18(Radio261561 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio261561 radio;
}
