/*
 * Shows the track dialog for the captured item using only its title and description, with artist,
 * album, year and Shoutcast cleared.
 */
package com.teldalio.musicradio;

final class Radio261598$17 implements Runnable {
	final Radio261598 radio;
	final AudioItem item;

	Radio261598$17(Radio261598 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// resetTrackInfo runs before the assignments below, so the dialog shows only what they
		// set.
		radio.resetTrackInfo();

		radio.trackInfoTitle = item.title;
		// If can't get additional info still try and display what we have
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackDialog();
		radio.showingTrackInfo = true;
		radio.hideLoadingState();
		radio.showDialog(2);
	}
}
