/*
 * Listener that forwards fetched track info for the captured audio item to the radio screen and
 * keeps the html of some failed responses.
 */
package com.teldalio.musicradio;

final class Radio261598$15 implements TrackInfoFetcher.Listener {
	final Radio261598 radio;
	final AudioItem item;

	Radio261598$15(Radio261598 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String html, int errorCode) {
		// Only codes -3 and -1 overwrite lastBadHtml; other codes leave the previous value in
		// place.
		if (errorCode == -3 || errorCode == -1) {
			//saves last bad html
			radio.lastBadHtml = html;
		}
	}
}
