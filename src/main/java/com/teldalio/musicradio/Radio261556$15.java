package com.teldalio.musicradio;

// Receives the download status and the download responses
final class Radio261556$15 implements Downloader.DownloadListener {
	final Radio261556 this$0;
	final AudioItem item;
	
	Radio261556$15(final Radio261556 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
		
	@Override
	public final void onStatus(StreamStatus status) {
		Radio261556.access$3100(this$0, item, status);
	}
		
	@Override
	public final void onResult(String html, int code) {
		// Keep the response of a failed download
		if (code == -3 || code == -1) {
			this$0.lastBadHtml = html;
		}
	}
		
};
