package com.teldalio.musicradio;

final class Radio261476$17 implements Runnable {

	final Radio261476 radio;
	final AudioItem val$item;

	Radio261476$17(Radio261476 r, AudioItem i) {
		radio = r;
		val$item = i;
	}

	/**
	 * Fallback with no lookup data: only the item's title and description are shown.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.saveListPosition();
		// The UI is synced after the fields are set, like the track info callback.
		radio.trackInfoTitle = val$item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		radio.restoreListPosition();
		radio.showingTrackInfo = true;
		radio.syncPlaybackUi();
		radio.showDialog(2);
	}
}
