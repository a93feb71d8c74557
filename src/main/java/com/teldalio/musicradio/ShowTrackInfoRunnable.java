/*
 * Runnable that shows the track info dialog using only the item's own title and description. It
 * closes dialog 3 and the progress indicator, blanks the artist, album, year and shoutcast fields,
 * refreshes the views and then opens dialog 2.
 */
package com.teldalio.musicradio;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio261486 radio;

    final AudioItem item;

    ShowTrackInfoRunnable(Radio261486 radio, AudioItem item) {

        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void run() {

        radio.removeDialog(3);

        radio.dismissProgress();

        radio.trackInfoTitle = item.title;

        // These are empty strings rather than being left as they were, so values from a track
        // shown earlier do not carry over into this dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();

        radio.showingTrackInfo = true;

        // As in TrackInfoCallbackListener, the dialog is prepared after the fields are set.
        radio.prepareTrackInfoDialog();

        radio.showDialog(2);
    }
}
