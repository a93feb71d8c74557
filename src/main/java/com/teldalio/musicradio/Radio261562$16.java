/*
 * Fills the radio's track-info fields for one audio item from a lookup result, then removes dialog
 * 3 and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261562$16
	implements TrackInfoCallback
{
	final Radio261562 radio;
	final AudioItem item;
  
	Radio261562$16 (Radio261562 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo)
	  {
		radio.removeDialog(3);
		Radio261562.access$5200(radio);
	    radio.trackInfoTitle = item.title;
	    // A null result blanks artist, album and year, so values from an earlier track are not
	    // shown again.
	    if (trackInfo != null)
	    {
	      radio.trackInfoArtist = trackInfo.artist;
	      radio.trackInfoAlbum = trackInfo.album;
	      radio.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
	      radio.trackInfoArtist = "";
	      radio.trackInfoAlbum = "";
	      radio.trackInfoYear = "";
	    }
	    // Shoutcast text is cleared whether or not the lookup returned data.
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    Radio261562.access$5000(radio);
	    radio.showingTrackInfo = true;
	    Radio261562.access$5400(radio);
	    radio.showDialog(2);
	  }
}
