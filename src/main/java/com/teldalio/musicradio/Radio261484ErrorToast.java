/*
 * Closes dialog 3 on the owning Radio261484 and shows a long toast saying that track info could
 * not be obtained.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261484ErrorToast implements Runnable {
    final Radio261484 radio;

    Radio261484ErrorToast(Radio261484 radio) {
        this.radio = radio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
