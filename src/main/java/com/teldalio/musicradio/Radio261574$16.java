/*
 * Callback that removes dialog 3, fills the activity's trackInfo fields for one AudioItem and
 * shows dialog 2. Title and description always come from the item, and trackInfoShoutcast is
 * always cleared.
 */
package com.teldalio.musicradio;

final class Radio261574$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio261574.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio261574.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio261574.access$5400(outer);
        outer.showDialog(2);
    }

    Radio261574$16(Radio261574 radio261574, AudioItem audioitem)
    {
        outer = radio261574;
        item = audioitem;
    }

    private final Radio261574 outer;
	private final AudioItem item;
}
