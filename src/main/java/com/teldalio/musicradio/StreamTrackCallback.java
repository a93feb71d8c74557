/*
 * Passes a live stream's status, together with the item it was requested for, on to the radio's
 * startTrackInfo.
 */
package com.teldalio.musicradio;

final class StreamTrackCallback  
	implements StreamInfoTask2.Listener {
    final Radio261573 radio;
    final AudioItem item;

	StreamTrackCallback(Radio261573 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

    @Override
    public final void onStreamStatus(StreamStatus streamstatus)
    {
		radio.startTrackInfo(item, streamstatus);
    }
}
