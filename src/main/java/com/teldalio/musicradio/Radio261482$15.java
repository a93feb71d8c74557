package com.teldalio.musicradio;

// Listener for the track info download
final class Radio261482$15 implements MetadataTask.DownloadListener {
	/**
	 * Forwards the outcome of a metadata download for one audio item to the radio screen.
	 */
	final Radio261482 radio;
	final AudioItem item;

	Radio261482$15(final Radio261482 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * @param result the result that contains the track info.
	 */
	@Override
	public final void onDownloadComplete(final TrackResult result) {
		Radio261482.showTrackInfo(radio, item, result);
	}

	/**
	 * Keeps the response for the codes -3 and -1.
	 * @param resultHtml the response body.
	 * @param error the response code.
	 */
	@Override
	public final void onResponse(final String resultHtml, final int error) {
		// Only for codes -3 and -1 is the response body kept on the radio; other codes leave the
		// previous body in place.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = resultHtml;
		}
	}
}
