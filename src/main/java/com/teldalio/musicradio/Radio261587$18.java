/*
 * Runnable that removes the activity's dialog 3 and then shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.teldalio.musicradio;

import android.widget.Toast;

final class Radio261587$18 implements Runnable {

    final Radio261587 activity;

    Radio261587$18(Radio261587 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
