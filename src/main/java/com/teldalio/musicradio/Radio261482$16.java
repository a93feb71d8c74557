/*
 * Fills the Radio261482 track-info fields from the AudioItem and an optional TrackInfo, then shows
 * dialog 2: it removes dialog 3, clears the track dialog, sets the fields, refreshes the views,
 * marks the info as showing and prepares the dialog.
 */
package com.teldalio.musicradio;

final class Radio261482$16 implements TrackInfoCallback {
	final Radio261482 radio;
	final AudioItem item;

	Radio261482$16(final Radio261482 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * @see com.teldalio.musicradio.TrackInfoCallback#onTrackInfo(com.teldalio.musicradio.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);

		Radio261482.clearTrackDialog(radio);

		radio.trackInfoTitle = item.title;
		// A null info sets artist, album and year to empty strings, so they never keep values from
		// an earlier call.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			// blank out the values
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio261482.updateTrackViews(radio);
		radio.showingTrackInfo = true;

		// Runs after every field is set, so dialog 2 is prepared with this item's values.
		Radio261482.prepareTrackDialog(radio);
		radio.showDialog(2);
	}
}
