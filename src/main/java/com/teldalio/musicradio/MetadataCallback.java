/*
 * Routes stream-info listener callbacks for one AudioItem to the Radio261560 it was built with.
 */
package com.teldalio.musicradio;

final class MetadataCallback implements StreamInfoTask2.Listener {
	final Radio261560 radio;
	final AudioItem item;

	MetadataCallback(final Radio261560 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStreamStatus(StreamStatus value) {
		radio.showTrackInfo(item, value);
	}

	public final void onResponse(String html, int status) {
		// Only statuses -3 and -1 keep the HTML; any other status is ignored.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
