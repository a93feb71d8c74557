package com.teldalio.musicradio;

// Passes the downloaded stream status of an audio item on to the activity
final class Radio261583$15 implements StreamInfoTask2.DownloadListener {
    final Radio261583 this$0;
    final AudioItem val$item;

    Radio261583$15(Radio261583 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    /**
     * Called when the stream status has been downloaded
     *
     * @param status The downloaded stream status
     */
    @Override
    public final void onStatusDownloaded(StreamStatus status) {            	
    	// The access method forwards the item and status to the outer activity.
    	Radio261583.access$3100(this$0, val$item, status);
    }

	@Override
	public final void onError(String html, int errorCode) {
		// Remember the page that caused a layout error
		switch (errorCode) {
		// Only these two error codes keep the page; other codes are ignored.
		case -3:
		case -1:
			this$0.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
