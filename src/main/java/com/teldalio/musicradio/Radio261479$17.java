/*
 * Runs the same steps as the lookup callback but leaves artist, album, year and shoutcast blank,
 * using only the item's title and description.
 */
package com.teldalio.musicradio;

/**
 * Shows the track info dialog without looked-up track details.
 */
final class Radio261479$17 implements Runnable {
    final Radio261479 radio;
    final AudioItem item;

    Radio261479$17(Radio261479 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.cancelTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfo();
        radio.trackInfoShowing = true;
        radio.cancelTrackInfoFetch();
        // The dialog is shown after every field is set and the fetch is cancelled.
        radio.showDialog(2);
    }
}
