package com.teldalio.musicradio;

/**
 * Shows the info dialog with only the item's own title and description, with no lookup result.
 */
final class Radio261587$17 implements Runnable {

    final Radio261587 activity;
    final AudioItem item;

    Radio261587$17(Radio261587 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the callback with a null result, and the search stops after fields are
        // set.
        activity.removeDialog(3);
        activity.reloadPreferences();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.hideShoutcastInfo();
        activity.showingTrackInfo = true;
        activity.stopSearchForBadInfo();
        activity.showDialog(2);
    }
}
