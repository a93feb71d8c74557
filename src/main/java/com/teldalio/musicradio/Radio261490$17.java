/*
 * Shows dialog 2 for one audio item using only its title and description. Artist, album, year and
 * shoutcast are blanked, the same steps the track-info callback takes for a null result.
 */
package com.teldalio.musicradio;

final class Radio261490$17 implements Runnable
{
    final AudioItem item;
    final Radio261490 radio;

    Radio261490$17(final Radio261490 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTitle();
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.injectAd();
        radio.showingTrackInfo = true;
        radio.hideHelp();
        radio.showDialog(2);
    }
}
