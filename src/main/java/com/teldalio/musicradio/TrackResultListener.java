/*
 * Passes a metadata result to the radio. For error codes -3 and -1 it stores the returned string
 * in lastBadHtml; other codes are ignored.
 */
package com.teldalio.musicradio;

final class TrackResultListener implements MetadataTask.DownloadListener 
{
	final Radio261492 radio;
	final AudioItem item;
	
	TrackResultListener(Radio261492 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult r) 
	{
		radio.showTrackInfo(item, r);
	}

	@Override
	public final void onError(String r, int error) 
	{
		switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = r;
				break;
			default:
				break;
		}
	}
}
