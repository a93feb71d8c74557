package com.teldalio.musicradio;

/**
 * Action runnable that shows the track info dialog with the basic track information.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Radio261588 radio;
	private final AudioItem item;
	
	ShowTrackInfoRunnable(Radio261588 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		Radio261588.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio261588.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Here the sync runs after the fields are filled and after showingTrackInfo is set,
		// as in TrackInfoReadyCallback.
		Radio261588.syncTrackInfoState(radio);
		radio.showDialog(2);
	}
}
