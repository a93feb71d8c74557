/*
 * Listener for one audio item's metadata download; a finished result goes to the owner's
 * track-info display.
 */
package com.teldalio.musicradio;

final class Radio261577$15 implements MetadataTask.DownloadListener {
	final Radio261577 this$0;
	private final AudioItem item;

	Radio261577$15(final Radio261577 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final TrackResult out) {
		this.this$0.showTrackInfo(this.item, out);
	}

	@Override
	public final void onHtmlReceived(final String html, final int resultCode) {
		// Only codes -3 and -1 store the HTML; others leave lastBadHtml as it was.
		if (resultCode == -3 || resultCode == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
