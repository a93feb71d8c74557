/*
 * Passes one AudioItem's download results to Radio261586: a status of -1 or -3 stores the returned
 * HTML in lastBadHtml, and a track result is shown for that item.
 */
package com.teldalio.musicradio;

final class TrackDownloadListener implements MetadataTask.DownloadListener {

	private final Radio261586 radio;
	private final AudioItem item;
	
	TrackDownloadListener(final Radio261586 outerClass, final AudioItem audioItem) {
		this.radio = outerClass;
		this.item = audioItem;
	}
	
	@Override
	public final void onStatus(final String html, final int status) {
		if (status == -3 || status == -1) {
			this.radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackResult(final TrackResult trackInfo) {
		this.radio.showTrackInfo(this.item, trackInfo);
	}
}
