/*
 * Receives the outcome of a metadata download for one audio item: results go to the Radio261563
 * owner for display, and status codes -3 and -1 store the returned HTML on it.
 */
package com.teldalio.musicradio;

final class TrackDownloadListener implements MetadataTask.DownloadListener {
	
	private final Radio261563 radio;
	private final AudioItem item;
	
	TrackDownloadListener(final Radio261563 owner, final AudioItem word) {
		radio = owner;
		item = word;
	}

	@Override
	public final void onResult(final TrackResult result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(final String html, final int statuscode) {
		switch (statuscode) {
			case -3:
			{
				radio.lastBadHtml = html;
			} break;
				
			case -1: 
			{
				radio.lastBadHtml = html;
			} break;
		}
	}
}
