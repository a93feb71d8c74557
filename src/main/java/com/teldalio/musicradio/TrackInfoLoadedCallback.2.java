/*
 * Fills the owner's track-info fields for one item from loaded TrackInfo, using empty strings when
 * none arrived, then replaces pending dialog 3 with dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	private final Radio261563 radio;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio261563 owner, final AudioItem word) {
		radio = owner;
		item = word;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		// dialog 3: getting track info
		radio.removeDialog(3);
		Radio261563.clearPendingState(radio);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio261563.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
		// Prepared only after every field is set, so the dialog shows the new values.
		Radio261563.prepareTrackInfoDialog(radio);
		// dialog 2: track info
		radio.showDialog(2);
	}
}
