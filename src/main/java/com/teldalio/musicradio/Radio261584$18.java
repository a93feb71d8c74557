/*
 * Removes dialog 3 on the parent activity and shows the unable_to_get_track_info message as a long
 * toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261584$18 implements Runnable {
	  Radio261584$18(Radio261584 parentActivityIn)
	  {
		  outer=parentActivityIn;
	  }
	final  Radio261584 outer;
 @Override
 public final void run(){
     outer.removeDialog(3);

     Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

 }
}
