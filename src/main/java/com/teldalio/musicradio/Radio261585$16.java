/*
 * Takes the result of a track info lookup for one AudioItem. It removes dialog 3, fills the
 * trackInfo fields of the Radio261585 from the item and from TrackInfo, marks track info as
 * showing and opens dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261585$16 implements TrackInfoCallback {
	final /*synthetic*/ Radio261585 this$0;
	final /*synthetic*/ AudioItem val$item;

	Radio261585$16(Radio261585 radio261585, AudioItem audioItem) {
		this.this$0 = radio261585;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio261585.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result leaves artist, album and year empty, so no values from an earlier item
		// stay in the dialog.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio261585.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio261585.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
