/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261581$18 implements Runnable {
	final Radio261581 radio;

	Radio261581$18(Radio261581 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
