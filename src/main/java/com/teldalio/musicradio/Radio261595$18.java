/*
 * Closes the progress dialog on the radio passed in, then shows a long toast saying track info
 * could not be obtained.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

   private final Radio261595 radio;

   TrackInfoErrorToast(Radio261595 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      // Dialog 3 is the progress dialog.
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
