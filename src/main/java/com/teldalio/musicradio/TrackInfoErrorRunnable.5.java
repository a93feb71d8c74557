package com.teldalio.musicradio;

import android.widget.Toast;

/**
 * Action runnable that is triggered to show a track info error.
 */
final class TrackInfoErrorRunnable implements Runnable {
	private final Radio261588 radio;
	
	TrackInfoErrorRunnable(Radio261588 radio) {
		this.radio = radio;
	}

	@Override
	public void run() {
		//getting an error means that we don't have track information
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
