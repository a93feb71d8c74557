/*
 * Closes pending dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	private final Radio261563 radio;
	
	UnableToGetInfoRunnable(final Radio261563 owner) {
		radio = owner;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
