/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast on the
 * owner.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261577$18 implements Runnable {
	final Radio261577 this$0;

	Radio261577$18(final Radio261577 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
