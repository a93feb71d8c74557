/*
 * Receives track info for one audio item and copies it into the radio's track-info fields, taking
 * the title and description from the item itself. It then refreshes the display, marks the info as
 * showing and swaps dialog 3 for dialog 2.
 */
package com.teldalio.musicradio;

/**
 * Shows the track info dialog with the received track info.
 */
final class Radio261474TrackInfoListener implements TrackInfoCallback {

    final Radio261474 radio;
    final AudioItem item;

    Radio261474TrackInfoListener(final Radio261474 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // A null result still shows the dialog, with blank artist, album and year.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        // Runs only after every field is set.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
