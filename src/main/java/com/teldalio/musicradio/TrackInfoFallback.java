package com.teldalio.musicradio;

/**
 * Fallback to display track info without metadata.
 */
final class TrackInfoFallback implements Runnable {
    
    final Radio261580 radio;
    final AudioItem item;

    /**
     * Class constructor.
     * @param radio the parent radio activity
     * @param item the current track
     */
    TrackInfoFallback(Radio261580 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Runs when there is no metadata, so only the title and description come from the item.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum  = "";
        radio.trackInfoYear   = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);  // Display track info
    }

}
