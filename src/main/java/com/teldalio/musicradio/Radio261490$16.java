/*
 * Handles a track-info lookup result for one audio item by filling the radio's track-info fields,
 * then showing dialog 2 after removing dialog 3.
 */
package com.teldalio.musicradio;

final class Radio261490$16 implements TrackInfoCallback
{
    final AudioItem item;
    final Radio261490 radio;

    Radio261490$16(final Radio261490 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.resetTitle();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are set to empty strings so
        // that values from an earlier item are not left in place.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.injectAd();
        radio.showingTrackInfo = true;
        radio.hideHelp();
        radio.showDialog(2);
    }
}
