/*
 * Runnable that removes dialog 3 from the given activity and shows the unable_to_get_track_info
 * string as a toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261574$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Radio261574$18(Radio261574 radio261574)
    {
        outer = radio261574;
    }

    private final Radio261574 outer;
}
