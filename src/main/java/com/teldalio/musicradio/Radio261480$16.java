/*
 * Fills the radio's track fields from an audio item and optional track info, then marks track info
 * as showing and shows dialog 2 in place of dialog 3.
 */
package com.teldalio.musicradio;

final class Radio261480$16 implements TrackInfoCallback
{
	Radio261480$16(Radio261480 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;

	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio261480.access$5200(radio);
		radio.title = item.title;
		// A null trackInfo sets artist, album and year to empty strings, not null.
		if(trackInfo != null)
		{
			radio.artist = trackInfo.artist;
			radio.album = trackInfo.album;
			radio.year = trackInfo.year;
		} else
		{
			radio.artist = "";
			radio.album = "";
			radio.year = "";
		}
		radio.shoutcast = "";
		radio.description = item.description;
		Radio261480.access$5000(radio);
		radio.trackInfoShowing = true;
		Radio261480.access$5400(radio);
		radio.showDialog(2);
	}

	final Radio261480 radio;
	final AudioItem item;
}
