/*
 * Relays a stream download's status updates for one audio item to the radio, and keeps the
 * response body for some response codes.
 */
package com.teldalio.musicradio;

final class Radio261562$15 implements StreamInfoTask2.DownloadListener {
	final Radio261562 radio;
	final AudioItem item;

	Radio261562$15 (Radio261562 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatus(StreamStatus status)
	{
		Radio261562.access$3100(radio, item, status);
	}

	@Override
	public final void onResponse(String html, int code)
	{
		switch (code)
		{
		case -1:
		case -3:
			// Only codes -1 and -3 overwrite lastBadHtml; any other code leaves it unchanged.
			radio.lastBadHtml = html;
			break;
		}
		
	}
}
