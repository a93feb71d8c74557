/*
 * Removes dialog 3, then shows the unable_to_get_track_info string in a toast; the duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261476$18 implements Runnable {

	final Radio261476 radio;

	Radio261476$18(Radio261476 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
