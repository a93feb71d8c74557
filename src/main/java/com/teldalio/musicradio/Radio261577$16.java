/*
 * Callback that fills the owner's track-info fields for one audio item and shows dialog 2, after
 * removing dialog 3 and stopping track-info polling.
 */
package com.teldalio.musicradio;

final class Radio261577$16 implements TrackInfoCallback {
	final Radio261577 this$0;
	private final AudioItem item;

	Radio261577$16(final Radio261577 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoPolling();
		this.this$0.trackInfoTitle = this.item.title;
		// A null info leaves artist, album and year as empty strings, while title and description
		// still come from the item.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Radio261577.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.unregisterMetadataTasks();
		this.this$0.showDialog(2);
	}
}
