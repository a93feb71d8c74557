/*
 * Listener tied to one audio item. On completion it shows that item's track info with the returned
 * status; on failure it keeps the text in lastBadHtml, but only for codes -3 and -1.
 */
package com.teldalio.musicradio;

final class Radio261487$15 implements StreamInfoTask2.DownloadListener
{
	final  Radio261487 owner;
    final  AudioItem item;

    Radio261487$15(Radio261487 radio, AudioItem audioItem)
    {
         owner = radio;
         item = audioItem;
        
    }
	
	@Override
	public final void onComplete(StreamStatus status)
	{
		owner.showTrackInfo(item, status);
	}

	@Override
	public final void onFailure(String s, int i)
	{
		
		if (i == -3 || i == -1)
            owner.lastBadHtml = s;
	}
}
