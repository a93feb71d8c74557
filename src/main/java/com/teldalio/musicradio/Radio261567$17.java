/*
 * Shows the track-info dialog with only the item's title and description, following the same steps
 * as Radio261567$16 but with artist, album, year and shoutcast all set empty.
 */
package com.teldalio.musicradio;

final class Radio261567$17
implements Runnable {
    final /* synthetic */ Radio261567 radio;
    final /* synthetic */ AudioItem item;

    Radio261567$17( Radio261567 radio2, AudioItem audioItem ) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog( 3 );
        this.radio.startTrackInfo();
        this.radio.trackInfoTitle = this.item.c;
        this.radio.trackInfoYear = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.d;
        // The timer restarts before showingTrackInfo is set and dialog 2 appears.
        this.radio.restartTrackInfoTimer();
        this.radio.showingTrackInfo = true;
        // The dialog is configured here after the fields are assigned, as in Radio261567$16.
        this.radio.configureTrackInfoDialog();
        this.radio.showDialog( 2 );
    }
}
