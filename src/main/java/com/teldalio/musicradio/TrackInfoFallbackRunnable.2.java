package com.teldalio.musicradio;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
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
		// Here the dialog is prepared before the fields are filled, unlike
		// TrackInfoLoadedCallback, which prepares it afterwards.
		Radio261586.prepareTrackInfoDialog(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio261586.refreshTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

}
