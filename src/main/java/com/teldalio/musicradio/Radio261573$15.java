package com.teldalio.musicradio;

/**
 * Download listener for one audio item; on stream info it starts the track info lookup for that
 * item.
 */
final class Radio261573$15  
	implements StreamInfoTask2.DownloadListener {
    final Radio261573 radio;
    final AudioItem item;

	Radio261573$15(Radio261573 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

    @Override
    public final void onStreamInfo(StreamStatus streamstatus)
    {
		radio.startTrackInfo(item, streamstatus);
    }

    @Override
    public final void onDownloadResult(String html, int errCode)
    {
        // Only error codes -3 and -1 keep the returned page; other codes leave lastBadHtml
        // unchanged.
        if(errCode == -3 || errCode == -1)
            radio.lastBadHtml = html;
    }
}
