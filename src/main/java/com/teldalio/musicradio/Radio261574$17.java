/*
 * Runnable that shows dialog 2 for one AudioItem without looked-up data: after removing dialog 3,
 * it takes title and description from the item and sets artist, album, year and trackInfoShoutcast
 * to empty strings.
 */
package com.teldalio.musicradio;

final class Radio261574$17
    implements Runnable
{

    @Override
    public final void run()
    {
        // Same result as a null answer in Radio261574$16, and access$5400 runs after the
        // fields are filled.
        outer.removeDialog(3);
        Radio261574.access$5200(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio261574.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio261574.access$5400(outer);
        outer.showDialog(2);
    }

    Radio261574$17(Radio261574 radio261574, AudioItem audioitem)
    {
        outer = radio261574;
        item = audioitem;
    }

    private final Radio261574 outer;
	private final AudioItem item;
}
