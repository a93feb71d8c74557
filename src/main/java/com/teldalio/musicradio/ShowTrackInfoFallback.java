/*
 * Shows the track info dialog without any lookup result. It closes dialog 3, stops the pending
 * request, takes the title and description from the stored AudioItem, blanks the other fields and
 * shows dialog 2, taking the same steps as ShowTrackInfoCallback does for a null result.
 */
package com.teldalio.musicradio;

final class ShowTrackInfoFallback implements Runnable {
	final Radio261592 radio;
	final AudioItem item;

	ShowTrackInfoFallback(Radio261592 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
    }

    @Override
    public final void run() {
    	radio.removeDialog(3);
		Radio261592.stopTrackInfoRequest(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
    	Radio261592.updateTrackInfoText(radio);
        radio.showingTrackInfo = true;
        // Reset after the fields are filled and the text updated.
        Radio261592.resetTrackInfoDialog(radio);
    	radio.showDialog(2);
    }
}
