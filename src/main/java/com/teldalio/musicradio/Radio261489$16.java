/*
 * Fills the radio's track-info fields from a lookup result for one item, then refreshes
 * now-playing, saves list state and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261489$16 implements TrackInfoCallback {
	final Radio261489 radio;
	final AudioItem item;

	Radio261489$16(Radio261489 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tInfo) {
		radio.removeDialog(3);
		radio.clearPendingTrack();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null, and title
		// and description always come from the item.
		if (tInfo != null) {
			radio.trackInfoArtist = tInfo.artist;
			radio.trackInfoAlbum = tInfo.album;
			radio.trackInfoYear = tInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.saveListState();
		radio.showDialog(2);
	}
}
