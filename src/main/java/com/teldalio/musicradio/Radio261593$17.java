/*
 * Does the same steps as TrackInfoLoadedCallback given a null TrackInfo: it keeps the item's title
 * and description, blanks artist, album, year and Shoutcast, then shows the info dialog.
 */
package com.teldalio.musicradio;

final class TrackInfoFallback implements Runnable {

	final Radio261593 radio;
	final AudioItem item;
	
	TrackInfoFallback(Radio261593 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearPendingTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		this.radio.prepareTrackInfoDialog();
		
		// Set before the controls are updated and the dialog is shown.
		this.radio.showingTrackInfo = true;
		this.radio.setControlsForPlayOrStop();
	
		this.radio.showDialog(2);
	}
}
