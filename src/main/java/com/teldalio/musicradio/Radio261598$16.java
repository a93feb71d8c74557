/*
 * Callback that fills the radio's track-info fields from fetched data for the captured item and
 * opens the track dialog. It removes dialog 3, prepares the dialog text, then shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261598$16 implements TrackDataCallback {
	final Radio261598 radio;
	final AudioItem item;

	Radio261598$16(Radio261598 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackData(TrackData trackData) {
		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's title and description filled.
		if (trackData != null) {
			radio.trackInfoArtist = trackData.artist;
			radio.trackInfoAlbum = trackData.album;
			radio.trackInfoYear = trackData.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// prepareTrackDialog runs after every field is set and before showDialog, so the dialog
		// shows this item's values.
		radio.prepareTrackDialog();
		radio.showingTrackInfo = true;
		radio.hideLoadingState();
		radio.showDialog(2);
	}
}
