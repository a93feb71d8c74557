/*
 * Relays the outcome of one audio item's metadata download to the radio.
 */
package com.teldalio.musicradio;

final class Radio261581$15 implements MetadataTask.DownloadListener {
	final Radio261581 radio;
	final AudioItem item;

	Radio261581$15(Radio261581 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio261581.access$3100(radio, item, result);
	}

	@Override
	public final void onError(String initialData, int errorStatus) {
		// Only statuses -3 and -1 keep initialData as lastMetadata; other errors are ignored.
		if (errorStatus == -3 || errorStatus == -1)
			radio.lastMetadata = initialData;
	}

}
