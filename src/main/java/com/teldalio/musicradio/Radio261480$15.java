/*
 * Passes stream status updates for one audio item on to the radio, and stores the HTML body on the
 * radio when a response code is -3 or -1.
 */
package com.teldalio.musicradio;

final class Radio261480$15 implements StreamInfoTask2.DownloadListener
{
	Radio261480$15(Radio261480 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(StreamStatus status)
	{
		Radio261480.access$3100(radio, item, status);
	}

	@Override
	public final void onResponse(String html, int responseCode)
	{
		if(responseCode == -3 || responseCode == -1)
			radio.lastBadHtml = html;
	}

	final Radio261480 radio;
	final AudioItem item;
}
