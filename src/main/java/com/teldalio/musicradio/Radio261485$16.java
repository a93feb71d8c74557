package com.teldalio.musicradio;

//---------------------------------------------------------------------------------
// inner class, which shows local track info once it has loaded
//---------------------------------------------------------------------------------
final class Radio261485$16 implements  TrackInfoCallback {
	final Radio261485 radio;
	final AudioItem item;

    Radio261485$16(Radio261485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    /**
     * Called when local track info finishes loading.
     * 
     * @param result The track metadata, or null if failure/no data.
     */    
    @Override
    public final void onInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown so only one of them is visible at a time.
		radio.removeDialog(3);
		radio.enablePlayerControls();
		radio.trackInfoTitle = item.title;
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			// Empty strings, not nulls, are kept when no metadata arrives, so the fields always
			// hold text.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.checkTrackInfoFavorite();
		
		// The flag is set before showDialog(2) so dialog setup can see that track info is showing.
		radio.showingTrackInfo = true;
		// Listeners are set before the dialog is shown; Radio261485$17 does the same.
		radio.setDialogButtonListeners();
		radio.showDialog(2);
    }
} // end of inner class
