/*
 * Removes dialog 3 and shows a long toast that track info could not be retrieved.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261489$18 implements Runnable {
	final Radio261489 radio;

	Radio261489$18(Radio261489 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
