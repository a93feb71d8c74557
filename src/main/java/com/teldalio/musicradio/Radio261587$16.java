/*
 * Fills the activity's track-info fields for one item, then shows dialog 2 after removing dialog 3
 * and stopping the search for bad info. The title and description always come from the item, and
 * the Shoutcast field is always cleared.
 */
package com.teldalio.musicradio;

final class Radio261587$16 implements TrackInfoCallback {

    final Radio261587 activity;
    final AudioItem item;

    Radio261587$16(Radio261587 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        activity.removeDialog(3);
        activity.reloadPreferences();
        activity.trackInfoTitle = item.title;

        // Without a result, artist, album and year become empty strings instead of keeping values
        // from an earlier track.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.hideShoutcastInfo();

        activity.showingTrackInfo = true;

        activity.stopSearchForBadInfo();
        activity.showDialog(2);
    }
}
