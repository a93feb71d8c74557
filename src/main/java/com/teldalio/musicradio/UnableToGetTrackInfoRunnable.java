package com.teldalio.musicradio;

import android.widget.Toast;

/**
 * Runnable that displays a toast message to the user
 * indicating that the track information could not be retrieved.
 */
final class UnableToGetTrackInfoRunnable
        implements Runnable {



    /**
     * The owner serves as the Context for the toast as well as the target for removing the dialog.
     */
    final Radio261571 owner;



    /**
     * Constructor that simply assigns its parameter to its corresponding
     * attribute in this instance.
     */
    UnableToGetTrackInfoRunnable(Radio261571 raod) {
        // No item is kept, because this path shows only a failure message.
        owner = raod;
    } // UnableToGetTrackInfoRunnable(Radio261571)



    /**
     * Runs the Runnable by showing a toast that indicates that no
     * track information was retrieved.
     */
    @Override
    public final void run() {

        // dismiss the progress Dialog
        owner.removeDialog(3);

        // show toast to indicate the current track info could not be retrieved.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run()

} // UnableToGetTrackInfoRunnable class
