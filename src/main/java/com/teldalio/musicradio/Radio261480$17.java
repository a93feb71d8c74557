package com.teldalio.musicradio;

final class Radio261480$17
	implements Runnable
{
	Radio261480$17(Radio261480 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the same dialog as the track info callback, with only the item's title and
		// description.
		radio.removeDialog(3);
		Radio261480.access$5200(radio);
		// access$5400 is called after the fields are set here, as the track info callback calls it
		// after access$5000.
		radio.title = item.title;
		radio.artist = "";
		radio.album = "";
		radio.year = "";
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
