/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable 
{
	final Radio261492 radio;
	
	TrackInfoErrorRunnable(Radio261492 radio2) 
	{
		radio = radio2;
	}
	
	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
