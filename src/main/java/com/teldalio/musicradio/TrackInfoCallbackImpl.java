/*
 * Fills the radio's track-info fields from a lookup result, then closes dialog 3 and shows dialog
 * 2.
 */
package com.teldalio.musicradio;

final class TrackInfoCallbackImpl implements TrackInfoCallback 
{
	final Radio261492 radio;
	final AudioItem item;
	
	TrackInfoCallbackImpl(Radio261492 radio2, AudioItem item2) 
	{
		radio = radio2;
		item = item2;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo tinfo) 
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (tinfo != null) {
			radio.trackInfoArtist = tinfo.artist;
			radio.trackInfoAlbum = tinfo.album;
			radio.trackInfoYear = tinfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Fields are bound only after every value has been set.
		radio.bindTrackInfoFields();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
