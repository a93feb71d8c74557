/*
 * Fills Radio261586's track info fields from the AudioItem alone: its title and description, with
 * artist, album, year and shoutcast set to empty strings. It closes dialog 3, resets and refreshes
 * the views, marks track info as showing, then prepares and shows dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoFallbackRunnable implements Runnable {

	private final Radio261586 radio;
	private final AudioItem item;
	
	TrackInfoFallbackRunnable(final Radio261586 outerClass, final AudioItem audioItem) {
		this.radio = outerClass;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio261586.resetTrackInfoViews(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio261586.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are filled, as in
		// TrackInfoLoadedCallback.
		Radio261586.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}

}
