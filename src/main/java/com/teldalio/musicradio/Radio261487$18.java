/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261487$18 implements Runnable
{
	final  Radio261487 owner;
    
    Radio261487$18(Radio261487 radio)
    {
         owner = radio;
    }

	@Override
	public final void run()
	{
	      owner.removeDialog(3);
	      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
