package com.teldalio.musicradio;

/**
 * Listens for result of metadata query.
 */
final class MetadataLoadListener implements TrackInfoCallback {
    
    final Radio261580 radio;
    final AudioItem item;

    /**
     * Class constructor.
     * @param radio the parent radio activity
     * @param item the current track
     */
    MetadataLoadListener(Radio261580 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item  = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed first, then dialog 2 is shown with the new fields.
        radio.removeDialog(3);
        radio.stopAnim();
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks the artist, album and year, so values from the previous track
        // are not left showing.
        if (null != trackInfo) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum  = trackInfo.album;
            radio.trackInfoYear   = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The text views are refreshed before showDialog(2), so the dialog opens with the current
        // values.
        radio.updateTrackInfoTextviews();
        radio.showingTrackInfo = true;
        radio.setAutoStop();
        radio.showDialog(2);  // Display track info
    }

}
