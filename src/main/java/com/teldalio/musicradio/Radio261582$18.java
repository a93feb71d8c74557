/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

    final class Radio261582$18 implements Runnable {
    	final Radio261582 radio;
    	
    	Radio261582$18(Radio261582 radio)
        {
            this.radio = radio;
        }

		@Override
		public final void run()
		{
			radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
		}
    }
