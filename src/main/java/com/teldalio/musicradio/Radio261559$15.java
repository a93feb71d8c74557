/*
 * Download listener for one AudioItem: it passes each stream status to the outer activity's track
 * display and keeps the raw result as lastBadHtml when the code is -3 or -1.
 */
package com.teldalio.musicradio;

final class Radio261559$15 implements StreamInfoTask2.DownloadListener{
	final Radio261559 outer;

	final AudioItem item;

	Radio261559$15(Radio261559 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
    }
	
	@Override
	public final void onStreamStatus(StreamStatus streamStatus) {  
		outer.showTrackInfo(item, streamStatus);
	}
	@Override
	public final void onDownloadResult(String result, int resultCode) {
		if (resultCode == -3 || resultCode == -1)
			outer.lastBadHtml = result;
	}
};
