/*
 * Track-info callback that closes dialog 3 and any open track-info dialog. It then fills the
 * activity's track-info fields from the item and the lookup result, resizes and refreshes the
 * views, and opens dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio261599 radio;

    TrackInfoLoadedCallback(Radio261599 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared, and the description always comes from the item,
        // whatever the lookup returned.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.adjustTrackInfoSizes();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }
}
