/*
 * When track info arrives for an item, closes dialog 3 and fills the radio's track-info fields,
 * using empty strings for artist, album and year when the result is null; title and description
 * always come from the item, and the view is then refreshed before dialog 2 opens.
 */
package com.teldalio.musicradio;

final class Radio261565$16 implements TrackInfoCallback {

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoView();
		radio.showDialog(2);
	}

	Radio261565$16(Radio261565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio261565 radio;
	final AudioItem item;
}
