/*
 * Passes stream status reports for one audio item to the owning Radio261479 and keeps some raw
 * responses.
 */
package com.teldalio.musicradio;

/**
 * Receives the stream status for an audio item.
*/
final class Radio261479$15 implements StreamInfoTask2.DownloadListener {
	final Radio261479 radio;
	final AudioItem item;
	
	Radio261479$15(Radio261479 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(StreamStatus status) {
		radio.handleStreamStatus(item, status);
	}

	@Override
	public final void onResponse(String ibuf, int ioffs) {
		// Only responses whose ioffs is -1 or -3 are kept, and each one overwrites the previous
		// lastBadHtml.
		if (ioffs == -3 || ioffs == -1)
			radio.lastBadHtml = ibuf;
	}

}
