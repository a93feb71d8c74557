/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched; no track fields
 * are changed.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261578$UnableToGetInfoRunnable implements Runnable {
    final Radio261578 outer;

    Radio261578$UnableToGetInfoRunnable(Radio261578 radio261578) {
        outer = radio261578;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
