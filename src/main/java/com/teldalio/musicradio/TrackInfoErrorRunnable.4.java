/*
 * Closes dialog 3 on Radio261586 and shows the unable_to_get_track_info string as a long toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Radio261586 radio;
	
	TrackInfoErrorRunnable(final Radio261586 outerClass) {
		this.radio = outerClass;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
