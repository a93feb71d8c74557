/*
 * Callback that fills the radio's track info fields from a looked-up TrackInfo and opens dialog 2,
 * after closing dialog 3 and the progress indicator. A null TrackInfo leaves artist, album and
 * year as empty strings, so the dialog still opens with the item's title and description.
 */
package com.teldalio.musicradio;

final class TrackInfoCallbackListener implements TrackInfoCallback {

    final Radio261486 radio;

    final AudioItem item;

    TrackInfoCallbackListener(Radio261486 radio, AudioItem item) {

        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        radio.removeDialog(3);

        radio.dismissProgress();

        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {

            radio.trackInfoArtist = trackInfo.artist;

            radio.trackInfoAlbum = trackInfo.album;

            radio.trackInfoYear = trackInfo.year;

        } else {

            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // The shoutcast field is cleared in both cases; TrackInfo supplies no value for it here.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();

        radio.showDialog(2);
    }
}
