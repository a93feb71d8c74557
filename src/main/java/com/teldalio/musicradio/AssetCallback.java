package com.teldalio.musicradio;

/**
 * Gets the tag lookup result for item and shows it in radio's track info dialog.
 */
final class AssetCallback implements TrackInfoTask.Listener {
	final Radio261560 radio;
	final AudioItem item;

	AssetCallback(final Radio261560 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String album, String artist, String year) {
		// Dialog 3 is dismissed before dialog 2 opens with the track details.
		radio.removeDialog(3);
		// An empty title tag falls back to the item's own title.
		radio.trackInfoTitle = title.length() > 0 ? title : item.title;
		// Missing tags come as empty strings, so the views never show values left from an
		// earlier track.
		radio.trackInfoArtist = artist;
		radio.trackInfoAlbum = album;
		radio.trackInfoYear = year;
		radio.trackInfoShoutcast = "";
		// The description always comes from the playlist item, never from the tags.
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		// As in showTrackInfo: the lookup is over and the dialog opens at its top.
		radio.pendingTask = null;
		radio.pendingTrack = null;
		radio.trackInfoScrollY = 0;
		radio.showDialog(2);
	}
}
