/*
 * Runs for a Radio261493 to replace its dialog 3 with dialog 2 showing the item's title and
 * description, with the other track-info text fields set to empty and the scroll position reset to
 * zero.
 */
package com.teldalio.musicradio;

final class AssetErrorRunnable implements Runnable {
    
    final Radio261493 radio;
    final AudioItem item;
    
    AssetErrorRunnable(Radio261493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    };
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoScrollY = 0;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);                                      
        
    }
}
