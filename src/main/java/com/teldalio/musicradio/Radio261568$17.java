/*
 * Shows the track-info dialog for one AudioItem using only its title and description, blanking
 * artist, album, year and trackInfoShoutcast. The steps run in the same order as the null-result
 * path of Radio261568$16.
 */
package com.teldalio.musicradio;

final class Radio261568$17 implements Runnable
{

    final Radio261568 radio;
    final AudioItem audioItem;

    Radio261568$17(Radio261568 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.dissmissFetchTrackInfoDialog();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio261568.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.dissmissTrackInfoDialog();
        radio.showDialog(2);
    }
}
