/*
 * Handles a finished track info lookup for one AudioItem: it closes dialog 3, fills Radio261586's
 * track info fields, refreshes the views, and prepares and shows dialog 2. Title and description
 * always come from the item. Artist, album and year come from the TrackInfo, or are set to empty
 * strings when it is null, and shoutcast is always empty.
 */
package com.teldalio.musicradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Radio261586 radio;
	private final AudioItem item;
	
	TrackInfoLoadedCallback(final Radio261586 outerClass, final AudioItem audioItem) {
		this.radio = outerClass;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		this.radio.removeDialog(3);
		
		Radio261586.resetTrackInfoViews(this.radio);
		
		this.radio.trackInfoTitle = this.item.title;
		
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		
		Radio261586.refreshTrackInfoViews(this.radio);
		
		this.radio.showingTrackInfo = true;
		Radio261586.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}

}
