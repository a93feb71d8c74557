/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Radio261593 radio;
	
	TrackInfoErrorToast(Radio261593 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// Show an error message.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
