/*
 * Dismisses dialog 3, fills the owner's track-info fields from the AudioItem's title and
 * description with blank artist, album, year and Shoutcast values, then shows dialog 2.
 */
package com.teldalio.musicradio;

final class TrackErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Blanking these overwrites any values left from a previously shown track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    TrackErrorRunnable(Radio261475 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    final Radio261475 owner;
    final AudioItem item;
}
