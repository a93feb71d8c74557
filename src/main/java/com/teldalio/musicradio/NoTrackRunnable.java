/*
 * Dismisses dialog 3 on the owning Activity, then tells the user that track information could not
 * be fetched.
 */
package com.teldalio.musicradio;

import android.app.Activity;
import android.widget.Toast;

final class NoTrackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    NoTrackRunnable(Activity radio)
    {
        owner = radio;
    }

    final Activity owner;
}
