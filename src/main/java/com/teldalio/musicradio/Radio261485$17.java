package com.teldalio.musicradio;

//---------------------------------------------------------------------------------
// inner class, which shows track info without further metadata.
//---------------------------------------------------------------------------------
final class Radio261485$17 implements Runnable {
	final Radio261485 radio;
	final AudioItem item;

	Radio261485$17(Radio261485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    /**
     * Show the track info dialog with the item's title and description.
     */
    @Override
    public final void run() {
		radio.removeDialog(3);
		radio.enablePlayerControls();
		
		// Only the item's own title and description are known here, so the metadata fields are
		// cleared rather than kept from the previous track.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// The favourite state is refreshed after trackInfoTitle is set, so it reflects this track.
		radio.checkTrackInfoFavorite();

		// Now ready to show the track info
		radio.showingTrackInfo = true;
		radio.setDialogButtonListeners();
		radio.showDialog(2);
    }

} // endof inner class
