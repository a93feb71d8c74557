/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261557$18 implements Runnable {
	final Radio261557 activity;

	Radio261557$18(Radio261557 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
