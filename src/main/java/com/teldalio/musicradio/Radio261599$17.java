/*
 * Shows track info for one item without a lookup: it closes dialog 3 and any open track-info
 * dialog, fills the title and description from the item, blanks every other field, refreshes the
 * views and opens dialog 2.
 */
package com.teldalio.musicradio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio261599 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio261599 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.adjustTrackInfoSizes();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }
}
