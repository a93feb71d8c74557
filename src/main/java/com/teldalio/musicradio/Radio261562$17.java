/*
 * Shows dialog 2 for one audio item with only its title and description, blanking the artist,
 * album, year and shoutcast fields, after removing dialog 3.
 */
package com.teldalio.musicradio;

final class Radio261562$17
	implements Runnable
{
  final Radio261562 radio;
  final AudioItem item;
  
	Radio261562$17 (Radio261562 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	  @Override
	  public final void run()
	  {
		radio.removeDialog(3);
	    Radio261562.access$5200(radio);
	    radio.trackInfoTitle = item.title;
	    // The same steps as the track-info callback with a null result.
	    radio.trackInfoArtist = "";
	    radio.trackInfoAlbum = "";
	    radio.trackInfoYear = "";
	    radio.trackInfoShoutcast = "";
	    radio.trackInfoDescription = item.description;
	    Radio261562.access$5000(radio);
	    radio.showingTrackInfo = true;
	    Radio261562.access$5400(radio);
	    radio.showDialog(2);
	  }
}
