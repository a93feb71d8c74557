/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo lookup, then shows
 * dialog 2 in place of dialog 3.
 */
package com.teldalio.musicradio;

final class Radio261561$16
    implements TrackInfoCallback
{

    Radio261561$16(Radio261561 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio261561.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year are set to empty strings,
        // so no values from an earlier track remain.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, and the description comes from the item, not
        // from the lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio261561.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio261561.access$5400(radio);
        radio.showDialog(2);
    }

    final Radio261561 radio;
    final AudioItem item;
}
