package com.teldalio.musicradio;

/**
 * Shows the track dialog with only the item's own title and description, leaving the downloaded
 * fields empty.
 */
final class Radio261482$17 implements Runnable {
	final Radio261482 radio;
	final AudioItem item;

	Radio261482$17(final Radio261482 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Display the track info.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio261482.clearTrackDialog(radio);
		// As in the callback path, the dialog here is prepared after its fields are set.

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio261482.updateTrackViews(radio);

		radio.showingTrackInfo = true;
		Radio261482.prepareTrackDialog(radio);
		radio.showDialog(2);
	}
}
