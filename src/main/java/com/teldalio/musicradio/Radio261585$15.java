/*
 * Listens for metadata downloads for one AudioItem of a Radio261585. Received metadata goes with
 * that item to Radio261585.access$3100, and for error codes -3 and -1 the error string is stored
 * in lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261585$15 implements MetadataTask.DownloadListener {
	final /*synthetic*/ Radio261585 this$0;
	final /*synthetic*/ AudioItem val$item;

	Radio261585$15(Radio261585 radio261585, AudioItem audioItem) {
		this.this$0 = radio261585;
		this.val$item = audioItem;
	}

	@Override
	public final void onMetadataReceived(TrackResult trackResult) {
		Radio261585.access$3100(this.this$0, this.val$item, trackResult);
	}

	@Override
	public final void onMetadataError(String string, int exceptionCode) {

		// Errors with any other code are dropped.
		if (exceptionCode == -3 || exceptionCode == -1) {
			this.this$0.lastBadHtml = string;
		}
	}
}
