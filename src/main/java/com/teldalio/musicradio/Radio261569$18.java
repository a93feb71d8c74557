/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261569$18
  implements Runnable
{
  final Radio261569 radio;

  Radio261569$18(Radio261569 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
