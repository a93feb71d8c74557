/*
 * Removes dialog 3 from its Radio261576 owner and shows a long toast saying the track info could
 * not be got.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio261576 owner;

	TrackInfoErrorTask(Radio261576 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
