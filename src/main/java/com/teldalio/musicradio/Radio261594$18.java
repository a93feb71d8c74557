/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261594$18
  implements Runnable
{
  final Radio261594 radio;

  Radio261594$18(Radio261594 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
