package com.teldalio.musicradio;

/**
 * Listens for result of metadata query.
 */
final class MetadataLoadListener implements TrackInfoTask.Listener {
    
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
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // Dialog 3 is dismissed first, then dialog 2 is shown with the new fields.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = title.length() > 0 ? title : item.title;
        // A missing tag comes as an empty string and blanks its row, so values from the previous
        // track are not left showing.
        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum  = album;
        radio.trackInfoYear   = year;
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position is reset, so the dialog opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);  // Display track info
    }

}
