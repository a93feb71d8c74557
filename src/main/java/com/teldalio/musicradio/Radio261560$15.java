package com.teldalio.musicradio;

final class Radio261560$15 implements Downloader.DownloadListener {
	final Radio261560 radio;
	final AudioItem item;

	Radio261560$15(final Radio261560 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus value) {
		radio.showTrackInfo(item, value);
	}

	@Override
	public final void onResponse(String html, int status) {
		// Only statuses -3 and -1 keep the response body; all other statuses ignore it.
		switch (status) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
