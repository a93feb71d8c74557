/*
 * Handles arriving track details by removing dialog 3, filling the radio's track-info fields and
 * showing dialog 2. The title and description come from the AudioItem, and artist, album and year
 * come from the TrackInfo, or are set to empty strings when it is null.
 */
package com.teldalio.musicradio;

final class Radio261567$16
implements TrackInfoCallback {
    final /* synthetic */ Radio261567 radio;
    final /* synthetic */ AudioItem item;

    Radio261567$16( Radio261567 radio2, AudioItem audioItem ) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
        this.radio.removeDialog( 3 );
        this.radio.startTrackInfo();
        this.radio.trackInfoTitle = this.item.c;
        if ( trackInfo != null ) {
            this.radio.trackInfoArtist = trackInfo.c;
            this.radio.trackInfoAlbum = trackInfo.d;
            this.radio.trackInfoYear = trackInfo.e;
        } else {
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoArtist = "";
        }
        // The shoutcast field is cleared whether or not track details arrived.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.d;
        this.radio.restartTrackInfoTimer();
        this.radio.showingTrackInfo = true;
        // Configured after every field is assigned, so the dialog is built from the values just
        // set.
        this.radio.configureTrackInfoDialog();
        this.radio.showDialog( 2 );
    }
}
