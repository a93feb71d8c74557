package com.teldalio.musicradio;

final class Radio261489$17 implements Runnable {
	final Radio261489 radio;
	final AudioItem item;

	Radio261489$17(Radio261489 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearPendingTrack();
		// This path never receives track info: the list state is saved after the fields are
		// reset, as in the callback path.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.saveListState();
		radio.showDialog(2);
	}
}
