/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string on
 * the outer screen.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261491$18 implements Runnable {
  final Radio261491 outer;
  Radio261491$18(Radio261491 outer) {
    this.outer = outer;
  }
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(
        outer,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
