/*
 * Passes one audio item's stream-info result to the radio screen, and stores the page text on the
 * radio for two status codes.
 */
package com.teldalio.musicradio;

final class Radio261565$15 implements StreamInfoTask2.DownloadListener {

	@Override
	public final void onDownloaded(StreamStatus status) {
		radio.showTrackInfo(item, status);
	}

	@Override
	public final void onDownloadStatus(String lastHtml, int status) {
		// keep the page that produced one of these error codes
		if (status == -3 || status == -1) {
			radio.lastBadHtml = lastHtml;
		}
	}

	Radio261565$15(Radio261565 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio261565 radio;
	final AudioItem item;

}
