/*
 * Passes a metadata download's results for one audio item to the radio activity. A finished result
 * is shown as track info, and certain status codes record the track id.
 */
package com.teldalio.musicradio;

/**
 * Receives the results of a track metadata download.
 */
final class TrackDownloadListener implements MetadataTask.DownloadListener {

	final Radio261593 radio;
	final AudioItem item;
	
	// Constructor
	TrackDownloadListener(Radio261593 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(TrackResult trackResult) {
		this.radio.showTrackInfo(this.item, trackResult);
	}

	@Override
	public final void onStatus(String trackId, int result) {
		// Codes -3 and -1 store the track id in lastBadHtml; any other code is ignored.
		if(result == -3 || result == -1) {
			this.radio.lastBadHtml = trackId;
		}
	}
}
