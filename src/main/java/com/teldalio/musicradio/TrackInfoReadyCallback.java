package com.teldalio.musicradio;

/**
 * Callback that is notified when a TrackInfo object has been retrieved.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	private final Radio261588 radio;
	private final AudioItem item;
	
	TrackInfoReadyCallback(Radio261588 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		//prepare to show the dialog box
		radio.removeDialog(3);
		Radio261588.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		
		if (info != null) {
			//standard track information was loaded
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			//no standard track info was available
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio261588.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Syncs only after showingTrackInfo is set, so the synced state records the dialog as
		// showing.
		Radio261588.syncTrackInfoState(radio);
		radio.showDialog(2);
	}
}
