package com.teldalio.musicradio;

/**
 * Callback that receives the result of reading the metadata for a track.
 */
final class TrackMetadataListener implements MetadataTask.DownloadListener {
	final private Radio261588 radio;
	final private AudioItem item;
	
	TrackMetadataListener(Radio261588 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onMetadataResult(StreamStatus result) {
		radio.showTrackInfoDialog(item, result);
	}

	@Override
	public void onMetadataError(String html, int errorCode) {
		// Only these two codes store the HTML; every other error is ignored.
		if (errorCode == -3
				|| errorCode == -1) {
			//keep the HTML that caused these errors
			radio.lastBadHtml = html;
		}
	}
}
