/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261583$18 implements Runnable {
	final Radio261583 this$0;

	Radio261583$18(Radio261583 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
