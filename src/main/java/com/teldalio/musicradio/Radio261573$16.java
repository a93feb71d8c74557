package com.teldalio.musicradio;

/**
 * Fills the track info fields for one item once the lookup returns, then replaces dialog 3 with
 * dialog 2.
 */
final class Radio261573$16 
	implements TrackInfoCallback {
    final Radio261573 radio;
    final AudioItem item;

	Radio261573$16(Radio261573 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the item's title and description and empty
		// artist, album and year.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfo();
		radio.showDialog(2);
    }
}
