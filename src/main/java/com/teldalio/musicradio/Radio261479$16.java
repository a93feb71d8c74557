/*
 * Fills the Radio261479 track-info fields from a lookup result for one item, then swaps dialog 3
 * for dialog 2.
 */
package com.teldalio.musicradio;

/**
 * Shows the track info dialog once the track info lookup has finished.
*/
final class Radio261479$16 implements TrackInfoCallback {
	final Radio261479 radio;
	final AudioItem item;
	
	Radio261479$16(Radio261479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);
		radio.cancelTrackInfo();
		radio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are blank, while title and description still
		// come from the item.
		if (result != null) {
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfo();
		radio.trackInfoShowing = true;
		radio.cancelTrackInfoFetch();

		// The dialog is shown last, after setTrackInfo, so it opens with the fields already
		// filled.
		radio.showDialog(2);
	}

}
