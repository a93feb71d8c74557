package com.teldalio.musicradio;

/**
 * Shows the track info dialog once the lookup ends; if nothing was found, the artist, album and
 * year are left blank.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Radio261493 radio;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Radio261493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The dialog fields are filled and updateTrackInfoViews runs before showDialog, so dialog
        // 2 opens with current text.
        radio.removeDialog(3);
        radio.onTrackInfoLookupFinished();
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
