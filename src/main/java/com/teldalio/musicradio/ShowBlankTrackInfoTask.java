package com.teldalio.musicradio;

final class ShowBlankTrackInfoTask implements Runnable {
	
	private final Radio261563 radio;
	private final AudioItem item;
	
	ShowBlankTrackInfoTask(final Radio261563 owner, final AudioItem word) {
		radio = owner;
		item = word;
	}
	
	@Override
	public final void run() {
		// dialog 3: getting track info
		radio.removeDialog(3);
		Radio261563.clearPendingState(radio);
		radio.trackInfoTitle = item.title;
		// The same empty fields as a null info in TrackInfoLoadedCallback, so both paths show the
		// same blank dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
        Radio261563.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are set, as in
		// TrackInfoLoadedCallback.
		Radio261563.prepareTrackInfoDialog(radio);
		// dialog 2: track info
		radio.showDialog(2);
	}
}
