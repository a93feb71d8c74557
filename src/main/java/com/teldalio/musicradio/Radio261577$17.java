/*
 * Runnable that shows track info for one audio item from its title and description alone, with
 * artist, album, year and shoutcast cleared.
 */
package com.teldalio.musicradio;

final class Radio261577$17 implements Runnable {
	final Radio261577 this$0;
	private final AudioItem item;

	Radio261577$17(final Radio261577 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoPolling();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		Radio261577.access$5000(this.this$0);
		// Same order as the info callback: the flag is set and metadata tasks are unregistered
		// before dialog 2 is shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.unregisterMetadataTasks();
		this.this$0.showDialog(2);
	}
}
