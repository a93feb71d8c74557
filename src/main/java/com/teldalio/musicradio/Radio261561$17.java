/*
 * Shows the track-info dialog for one AudioItem using only its title and description. It follows
 * the same steps as the TrackInfo callback does when it gets no result.
 */
package com.teldalio.musicradio;

final class Radio261561$17
    implements Runnable
{

    Radio261561$17(Radio261561 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio261561.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Blanking these fields keeps values from an earlier track out of the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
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
