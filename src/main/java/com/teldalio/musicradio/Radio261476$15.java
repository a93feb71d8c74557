/*
 * Forwards the metadata download result for val$item to radio.showTrackInfo; on error, codes -3
 * and -1 store the message in radio.lastBadHtml and any other code is ignored.
 */
package com.teldalio.musicradio;

final class Radio261476$15 implements MetadataTask.DownloadListener {

	final Radio261476 radio;
	final AudioItem val$item;

	Radio261476$15(Radio261476 r, AudioItem i) {
		radio = r;
		val$item = i;
	}

	@Override
	public final void onResult(TrackResult result) {
		radio.showTrackInfo(val$item, result);
	}

	@Override
	public final void onError(String errorMsg, int removeDialog) {
		switch (removeDialog) {
		default:
			return;

		case -3:
		case -1:
			radio.lastBadHtml = errorMsg;
			break;
		}
	}
}
