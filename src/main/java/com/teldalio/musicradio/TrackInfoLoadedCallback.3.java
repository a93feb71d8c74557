package com.teldalio.musicradio;

/**
 * Callback for track information results.
 *
 * It dismisses the progress Dialog, stores the track metadata
 * (or empty strings if none was retrieved) in the owner and
 * shows the track info Dialog.
 */
final class TrackInfoLoadedCallback
        implements TrackInfoCallback {



    /**
     * Every field update and dialog call goes to this instance, so the callback must run where its
     * UI methods can be called.
     */
    final Radio261571 owner;

    /**
     * Reference to AudioItem instance whose title and description
     * are shown.
     */
    final AudioItem item;



    /**
     * Constructor that simply assigns its parameters to their corresponding
     * attributes in this instance.
     */
    TrackInfoLoadedCallback(Radio261571 raod,
                            AudioItem newItem) {
        owner = raod;

        item = newItem;
    } // TrackInfoLoadedCallback()



    /**
     * Sets the passed metadata as fields of the owner
     * and shows the Dialog with the information.
     *
     * @param trackInfo information about the track
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // dismiss the progress Dialog
        owner.removeDialog(3);
        // Both dialogs are closed before the fields change, so the info dialog is shown again with
        // the new values instead of stale ones.
        owner.dismissTrackInfoDialog();

        // assign new metadata to appropriate fields of class,
        // even if they are empty or null
        owner
          .trackInfoTitle =
            item.title;

        // A null result still shows the dialog. Empty strings replace the previous track's artist,
        // album and year.
        if (trackInfo != null) {
            owner
              .trackInfoArtist =
                trackInfo.artist;
            owner
              .trackInfoAlbum =
                trackInfo.album;
            owner
              .trackInfoYear =
                trackInfo.year;
        } // if track information was retrieved successfully
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } // if track information could not be retrieved successfully

        owner.trackInfoShoutcast = "";
        // look up More Info.
        owner
          .trackInfoDescription =
            item.description;

        // update More Info button enabled state.
        owner
          .setMoreInfoOrFetchedEnabledState();

        // This flag is set before the views are refreshed and the dialog is shown.
        owner.showingTrackInfo = true;

        owner.updateTrackInfoViews();

        // show track information for the new track
        owner
          .showDialog(2);
    } // onTrackInfo(TrackInfo)

} // TrackInfoLoadedCallback class
