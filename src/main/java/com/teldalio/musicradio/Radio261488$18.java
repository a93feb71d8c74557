/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message; a duration of 1
 * is Toast.LENGTH_LONG.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261488$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.teldalio.musicradio.R.string.unable_to_get_track_info, 1).show();
    }

    final Radio261488 this$0;

    Radio261488$18(final Radio261488 radio) {
        this$0 = radio;
    }
}
