package com.teldalio.musicradio;

final class Radio261565$17 implements Runnable {

	@Override
	public final void run() {
		radio.removeDialog(3);
		// This fallback shows only the item's own title and description. It refreshes the view
		// after the fields are filled, as $16 does.
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoView();
		radio.showDialog(2);
	}

	Radio261565$17(Radio261565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio261565 radio;
	final AudioItem item;
}
