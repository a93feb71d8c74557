/*
 * Callback for one audio item's track-info lookup: it removes dialog 3, fills the radio's
 * track-info fields, sets showingTrackInfo and then shows dialog 2.
 */
package com.teldalio.musicradio;

    final class Radio261582$16 implements TrackInfoCallback {
    	
    	Radio261582$16(Radio261582 radio261582, AudioItem audioitem)
		{
			radio = radio261582;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
        {
            radio.removeDialog(3);
            Radio261582.access$5200(radio);
            radio.trackInfoTitle = item.title;
            // A null result sets artist, album and year to empty strings, so values from an
            // earlier item are not shown.
            if(trackInfo != null)
            {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // The shoutcast field is always cleared, and the title and description always come
            // from the item rather than from the lookup.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio261582.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio261582.access$5400(radio);
            radio.showDialog(2);
        }
        final Radio261582 radio;
        final AudioItem item;
    }
