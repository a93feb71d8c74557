/*
 * Fills the radio activity's track info fields from a loaded TrackInfo and the audio item, then
 * opens the info dialog. It first removes the pending dialog and clears the pending lookup, and it
 * sets every field before prepareTrackInfoDialog reads them.
 */
package com.teldalio.musicradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio261593 radio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio261593 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.clearPendingTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if(trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			// Set these to blanks instead, so the dialog's text boxes
			// will be cleared.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// The Shoutcast field is blanked in both branches.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		// Called only after all fields are set.
		this.radio.prepareTrackInfoDialog();
		
		this.radio.showingTrackInfo = true;
		
		this.radio.setControlsForPlayOrStop();
	
		this.radio.showDialog(2);
	}
}
