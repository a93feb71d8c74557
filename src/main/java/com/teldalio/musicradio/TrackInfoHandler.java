/*
 * When a tag lookup ends, fills the radio's track-info fields from the tags and the item, then
 * replaces dialog 3 with dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoHandler 
	implements TrackInfoTask.Listener {
    final Radio261573 radio;
    final AudioItem item;

	TrackInfoHandler(Radio261573 radio, AudioItem audioitem)
	{
		this.radio = radio;
		item = audioitem;
	}

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
		radio.removeDialog(3);
		// Without a title tag the item's title is shown.
		radio.trackInfoTitle = title.length() > 0 ? title : item.title;
		radio.trackInfoArtist = artist;
		radio.trackInfoAlbum = album;
		radio.trackInfoYear = year;
		// A file has no stream status, so the Shoutcast field is emptied before the dialog is
		// shown.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
