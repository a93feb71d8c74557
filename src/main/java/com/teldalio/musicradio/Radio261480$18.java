/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261480$18
	implements Runnable
{
	Radio261480$18(Radio261480 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio261480 radio;
}
