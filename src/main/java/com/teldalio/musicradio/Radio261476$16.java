/*
 * Fills radio's trackInfo fields from val$item and the received TrackInfo, using empty strings
 * when it is null and always clearing trackInfoShoutcast. It then removes dialog 3, sets
 * showingTrackInfo, syncs the playback UI and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261476$16 implements TrackInfoCallback {

	final Radio261476 radio;
	final AudioItem val$item;

	Radio261476$16(Radio261476 r, AudioItem i) {
		radio = r;
		val$item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.saveListPosition();
		radio.trackInfoTitle = val$item.title;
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
		radio.trackInfoDescription = val$item.description;
		radio.restoreListPosition();
		radio.showingTrackInfo = true;
		radio.syncPlaybackUi();
		radio.showDialog(2);
	}
}
