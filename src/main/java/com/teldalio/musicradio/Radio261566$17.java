/*
 * A fallback that shows dialog 2 with only the item's title and description and every other
 * track-info field empty. It takes the same steps as Radio261566$16 when its trackInfo is null.
 */
package com.teldalio.musicradio;

final class Radio261566$17 implements Runnable {
    final Radio261566 radio;
    final AudioItem item;

    Radio261566$17(Radio261566 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio261566.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio261566.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio261566.access$5400(radio);
        radio.showDialog(2);
    }
}
