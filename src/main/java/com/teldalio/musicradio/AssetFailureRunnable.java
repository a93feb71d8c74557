/*
 * Runs against the radio activity: closes dialog 3, fills the track info fields from the item's
 * title and description with the other fields blank, then opens dialog 2.
 */
package com.teldalio.musicradio;

final class AssetFailureRunnable 
	implements Runnable {
	final Radio261573 radio;
    final AudioItem item;

	AssetFailureRunnable(Radio261573 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

    @Override
    public final void run()
    {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
