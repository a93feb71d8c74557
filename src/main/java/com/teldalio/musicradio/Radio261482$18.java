package com.teldalio.musicradio;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user in a toast that the track info could not be retrieved.
 */
final class Radio261482$18 implements Runnable {
	final Radio261482 radio;

	Radio261482$18(final Radio261482 radio) {
		this.radio = radio;
	}

	/**
	 * Tell the user that the track info could not be retrieved.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);

		// The radio is used as the context, so the toast belongs to that screen.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
