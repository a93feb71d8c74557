/*
 * Hands a metadata download's outcome back to the radio screen: each track result goes to
 * Radio261592.handleTrackResult with the stored item, and the HTML from status -3 or -1 is kept in
 * lastBadHtml.
 */
package com.teldalio.musicradio;

final class MetadataDownloadListener implements MetadataTask.DownloadListener {
    final Radio261592 radio;
    final AudioItem item;

	MetadataDownloadListener(Radio261592 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
    }

	@Override
	public final void onTrackResult(TrackResult result) {
		Radio261592.handleTrackResult(radio, item, result);
    }

	@Override
	public final void onStatus(String html, int status) {
    	if (status == -3 || status == -1) {
    		radio.lastBadHtml = html;
    	}
    }

}
