/*
 * Runnable that shows the track-info dialog for one audio item using only the item's title and
 * description.
 */
package com.teldalio.musicradio;

    final class Radio261582$17 implements Runnable {
    	final Radio261582 radio;
        final AudioItem item;

        Radio261582$17(Radio261582 r, AudioItem i)
        {
            radio = r;
            item = i;
        }

		@Override
		public final void run()
		{
			// Follows the same steps as the track-info callback given a null result: it removes
			// dialog 3, leaves artist, album, year and shoutcast empty, then shows dialog 2.
			radio.removeDialog(3);
            Radio261582.access$5200(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            Radio261582.access$5000(radio);
            radio.showingTrackInfo = true;
            Radio261582.access$5400(radio);
            radio.showDialog(2);
		}
    }
