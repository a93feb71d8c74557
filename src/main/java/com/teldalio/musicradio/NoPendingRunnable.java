/*
 * Closes dialog 3 on the radio activity and shows a long toast saying track information could not
 * be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class NoPendingRunnable 
	implements Runnable {
    final Radio261573 radio;

	NoPendingRunnable(Radio261573 radio)
	{
		this.radio = radio;
	}

    @Override
    public final void run()
    {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
