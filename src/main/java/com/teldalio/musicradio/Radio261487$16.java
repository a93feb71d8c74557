/*
 * Callback for one audio item that swaps dialog 3 for dialog 2. It uses the item's title and
 * description, and the result's artist, album and year, which are blanked when the result is null.
 * The fields are set before updateTrackInfoViews and prepareTrackInfoDialog so both see the new
 * values.
 */
package com.teldalio.musicradio;

final class Radio261487$16 implements TrackInfoCallback
{
	final  Radio261487 owner;
    final  AudioItem item;

    Radio261487$16(Radio261487 radio, AudioItem audioItem)
    {
         owner = radio;
         item = audioItem;
         
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo){{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackTitle = item.title;
		if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        return;
	}
	}
}
