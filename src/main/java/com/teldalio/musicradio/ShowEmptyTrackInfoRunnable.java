package com.teldalio.musicradio;

/**
 * Shows the track info dialog with only the item's title and description when no lookup result
 * exists.
 */
final class ShowEmptyTrackInfoRunnable implements Runnable {
    
    final Radio261493 radio;
    final AudioItem item;
    
    ShowEmptyTrackInfoRunnable(Radio261493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    };
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.onTrackInfoLookupFinished();
        // Unlike the loaded callback, this prepares the dialog before the fields are filled;
        // updateTrackInfoViews then refreshes them.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);                                      
        
    }
}
