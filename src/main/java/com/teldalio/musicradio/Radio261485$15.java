package com.teldalio.musicradio;

//---------------------------------------------------------------------------------
// inner class, which receives stream info results
//---------------------------------------------------------------------------------
final class Radio261485$15 implements StreamInfoTask2.DownloadListener {
	final Radio261485 radio;
	final AudioItem item;

	Radio261485$15(Radio261485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    /**
     * Called when the stream info has loaded.
     * 
     * @param info The stream info result.
     */
	@Override
    public final void onTrackLoaded(StreamStatus info) {
		radio.showTrackInfo(item, info);
    }

    /**
     * Called if the stream info fails to load.
     * @param info Error message.
     * @param code Integer return code.
     */
	@Override
    public final void onTrackError(String info, int code) {
		// Codes -3 and -1 keep the error text for later use; any other code is ignored.
		if (code == -3) {
			radio.lastBadHtml = info;
		} else if (code == -1) {
			radio.lastBadHtml = info;
		}
    }
} // end of inner class
