package com.teldalio.musicradio;

/**
 * Runnable that sets the track information of the owner
 * from the AudioItem, with empty artist, album and year,
 * and shows the track info dialog.
 */
final class ShowTrackInfoRunnable
        implements Runnable {


    /**
     * All updates below go to this instance, so run() must execute on the owner's UI thread.
     */
    final Radio261571 owner;

    /**
     * Reference to AudioItem instance that is to be used to set the track
     * and description.
     */
    final AudioItem item;



    /**
     * Constructor that simply assigns its parameters to their corresponding
     * attributes in this instance.
     */
    ShowTrackInfoRunnable(Radio261571 raod,
                          AudioItem newItem) {
        owner = raod;

        item = newItem;
    } // ShowTrackInfoRunnable()



    /**
     * Sets the Track Info dialog fields and shows it.
     */
    @Override
    public final void run() {

        // dismiss the progress Dialog
        owner.removeDialog(3);

        owner.dismissTrackInfoDialog();

        // assign new metadata to appropriate fields of class,
        // even if they are empty or null
        owner
          .trackInfoTitle =
            item.title;

        // This Runnable never has fetched metadata, so these fields are always cleared.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        // look up More Info.
        owner
          .trackInfoDescription =
            item.description;

        // update More Info button enabled state.
        owner
          .setMoreInfoOrFetchedEnabledState();

        owner.showingTrackInfo = true;

        // The views are refreshed after the fields above are assigned, so they show this item's
        // values.
        owner.updateTrackInfoViews();

        // show track information for the current track
        owner
          .showDialog(2);
    } // run()

} // ShowTrackInfoRunnable class
