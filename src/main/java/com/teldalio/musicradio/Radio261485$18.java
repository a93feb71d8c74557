package com.teldalio.musicradio;

import android.widget.Toast;

//---------------------------------------------------------------------------------
//inner class, which reports that track info could not be loaded
//---------------------------------------------------------------------------------
final class Radio261485$18 implements Runnable {
	final Radio261485 radio;

	Radio261485$18(Radio261485 radio) {
		this.radio = radio;
	}

    /**
     * Close the progress dialog and show an error message.
     */
    @Override
    public final void run() {
		// Dialog 3 is closed before the toast so the failure message is not hidden behind it.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}

} // end of inner class
