package com.teldalio.musicradio;

import android.widget.Toast;

// Reports that the track info could not be obtained
final class Radio261556$18 implements Runnable {
	final Radio261556 this$0;
	
	Radio261556$18(final Radio261556 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
   	    // Dialog 3 is dismissed first so it does not stay on screen behind the toast.
   	    this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

};
