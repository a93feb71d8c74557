package com.teldalio.musicradio;

final class Radio261560$16 implements TrackInfoCallback {
	final Radio261560 radio;
	final AudioItem item;

	Radio261560$16(final Radio261560 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo value) {
		// Dialog 3 is dismissed before dialog 2 opens with the track details.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (value != null) {
			radio.trackInfoArtist = value.artist;
			radio.trackInfoAlbum = value.album;
			radio.trackInfoYear = value.year;
		} else {
			// With no track info, empty strings are used so the views never show values left from
			// an earlier track.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
