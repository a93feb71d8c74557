/*
 * Fills the radio's track fields from a track info result for one item, swapping dialog 3 for
 * dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261581$16 implements TrackInfoCallback {
	final Radio261581 radio;
	final AudioItem item;

	Radio261581$16(Radio261581 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio261581.access$5200(radio);
		radio.trackTitle = item.title;
		// A null info still shows the dialog, with artist, album and details blanked instead of
		// left from the previous track.
		if (null != info) {
			radio.trackArtist = info.artist;
			radio.trackAlbum = info.album;
			radio.trackDetails = info.details;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackDetails = "";
		}
		radio.trackNotes = "";
		radio.trackSource = item.source;
		Radio261581.access$5000(radio);
		radio.trackInfoRequested = true;
		Radio261581.access$5400(radio);
		radio.showDialog(2);
	}

}
