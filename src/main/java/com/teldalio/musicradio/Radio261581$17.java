/*
 * Runnable that fills the radio's track fields for one item with only its title and source,
 * blanking the rest, then swaps dialog 3 for dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261581$17 implements Runnable {
	final Radio261581 radio;
	final AudioItem item;

	Radio261581$17(Radio261581 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio261581.access$5200(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackDetails = "";
		radio.trackNotes = "";
		radio.trackSource = item.source;
		Radio261581.access$5000(radio);
		radio.trackInfoRequested = true;
		Radio261581.access$5400(radio);
		radio.showDialog(2);
	}

}
