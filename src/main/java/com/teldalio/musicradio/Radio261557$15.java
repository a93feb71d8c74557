/*
 * Listens to a stream download for one audio item: ready stream info is passed to the activity for
 * display, and an error page is kept only for codes -3 and -1.
 */
package com.teldalio.musicradio;

final class Radio261557$15 implements DownloadStream.DownloadListener {
	final Radio261557 activity;
	final AudioItem item;

	Radio261557$15(Radio261557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoReady(StreamStatus streamStatus) {
		activity.showTrackInfo(item, streamStatus);
	}

	@Override
	public final void onInfoError(String html, int code) {
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}
}
