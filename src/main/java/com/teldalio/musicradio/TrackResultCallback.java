package com.teldalio.musicradio;

/**
 * Shows the track info dialog once the lookup ends; tags that were not found are left blank, and
 * without a title tag the item's title is shown.
 */
final class TrackResultCallback implements TrackInfoTask.Listener {
    
    final Radio261493 radio;
    final AudioItem item;
    
    TrackResultCallback(Radio261493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(String title, String album, String artist, String year) {
        // The dialog fields are filled before showDialog, so dialog 2 opens with current text.
        radio.removeDialog(3);
        // The lookup has ended, so the pending task and item are cleared.
        radio.pendingInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = title.length() > 0 ? title : item.title;
        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum = album;
        radio.trackInfoYear = year;
        // Cleared because this path has no Shoutcast data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // Each new track info opens scrolled to the top.
        radio.trackInfoScrollY = 0;
        radio.showDialog(2);
    }
}
