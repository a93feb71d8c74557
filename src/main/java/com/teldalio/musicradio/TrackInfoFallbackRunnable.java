/*
 * Shows dialog 2 using only the item's own title and description, with artist, album, year and
 * shoutcast blank.
 */
package com.teldalio.musicradio;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Radio261492 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio261492 radio2, AudioItem item2) 
	{
		radio = radio2;
		item = item2;
	}
	
	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// This follows the same order as the null-result path in TrackInfoCallbackImpl.
		radio.bindTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
