/*
 * Closes dialog 3 and shows a long toast with unable_to_get_track_info in place of the track
 * details.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261559$18 implements Runnable {
	final Radio261559 outer;

	Radio261559$18(Radio261559 outer) {
		this.outer = outer;
    }
	 
	@Override
	public final void run() {
		outer.removeDialog(3); // Remove progress dialog

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
