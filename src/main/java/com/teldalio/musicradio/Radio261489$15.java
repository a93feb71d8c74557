/*
 * Passes a metadata download's track result to the radio's showTrackInfo, paired with the item
 * this listener was built with.
 */
package com.teldalio.musicradio;

final class Radio261489$15 implements MetadataTask.DownloadListener {
	final Radio261489 radio;
	final AudioItem item;

	Radio261489$15(Radio261489 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String response, int responseCode) {
		// Only codes -3 and -1 keep the response text in lastHtml; other codes are ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			radio.lastHtml = response;
		}
	}
}
