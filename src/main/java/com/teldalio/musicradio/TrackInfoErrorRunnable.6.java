/*
 * Runnable that removes dialog 3 from Radio261590 and shows the unable_to_get_track_info toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Radio261590 radio;

  TrackInfoErrorRunnable(final Radio261590 radio) {
    this.radio = radio;
  }
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
