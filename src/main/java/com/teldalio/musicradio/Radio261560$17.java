/*
 * Shows an AudioItem's own title and description as track info, replacing dialog 3 with dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261560$17 implements Runnable {
	final Radio261560 radio;
	final AudioItem item;

	Radio261560$17(final Radio261560 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// Only title and description come from the item; the other fields are set to empty
		// strings.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
