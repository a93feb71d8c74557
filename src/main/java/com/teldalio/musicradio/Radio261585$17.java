/*
 * Fills the same trackInfo fields of the Radio261585 as Radio261585$16 does, but uses only the
 * item's title and description and leaves every other field empty, then opens dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261585$17 implements Runnable {
	final /*synthetic*/ Radio261585 this$0;
	final /*synthetic*/ AudioItem val$item;

	Radio261585$17(Radio261585 radio261585, AudioItem audioItem) {
		this.this$0 = radio261585;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio261585.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio261585.access$5000(this.this$0);
		// Set before dialog 2 is shown, the same order Radio261585$16 uses.
		this.this$0.showingTrackInfo = true;
		Radio261585.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
