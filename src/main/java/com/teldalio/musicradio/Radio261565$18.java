/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261565$18 implements Runnable {

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast
				.makeText(radio, R.string.unable_to_get_track_info, 1)
				.show();
	}

	Radio261565$18(Radio261565 radio) {
		this.radio = radio;
	}

	final Radio261565 radio;
}
