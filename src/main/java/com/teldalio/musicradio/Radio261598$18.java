/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261598$18 implements Runnable {
	final Radio261598 radio;

	Radio261598$18(Radio261598 radio1) {
		radio = radio1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
