/*
 * Removes dialog 3 from the Radio261585 and shows a toast with the unable_to_get_track_info text.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261585$18 implements Runnable {
	final /*synthetic*/ Radio261585 this$0;

	Radio261585$18(Radio261585 radio261585) {
		this.this$0 = radio261585;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
