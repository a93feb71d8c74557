/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261483$18 implements Runnable
	{
		final Radio261483 this$0;

		Radio261483$18(Radio261483 this$0)
		{
			this.this$0 = this$0;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
