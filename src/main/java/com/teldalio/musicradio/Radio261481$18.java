/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a Toast with duration 1,
 * which is Toast.LENGTH_LONG.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261481$18
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio261481 radio;

    Radio261481$18(Radio261481 radio261481)
    {
        radio = radio261481;
    }
}
