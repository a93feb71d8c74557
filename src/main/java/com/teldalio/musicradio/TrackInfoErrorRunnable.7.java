/*
 * Closes dialog 3 and shows a toast saying that track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio261592 radio;

    TrackInfoErrorRunnable(Radio261592 radio) {
		this.radio = radio;
    }

	@Override
	public final void run()
    {
    	radio.removeDialog(3);
		// The duration 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
