package com.teldalio.musicradio;

final class Radio261474FallbackRunnable implements Runnable {

    final Radio261474 radio;
    final AudioItem item;

    Radio261474FallbackRunnable(final Radio261474 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the null-info case of Radio261474TrackInfoListener. Here, too, the
        // dialog is prepared after the fields are filled.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
