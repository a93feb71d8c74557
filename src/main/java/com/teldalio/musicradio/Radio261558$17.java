/*
 * Runnable that removes dialog 3 and shows dialog 2 for one audio item with only its title and URL
 * filled in; artist, song, album and comment are cleared, just as in the null-TrackInfo path of
 * the track-info callback.
 */
package com.teldalio.musicradio;

final class Radio261558$17 implements Runnable {
    final Radio261558 radio;
    final AudioItem item;

    Radio261558$17(Radio261558 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio261558.access$5200(radio);
        radio.infoItemTitle = item.title;
        radio.infoArtist = "";
        radio.infoSong = "";
        radio.infoAlbum = "";
        radio.infoComment = "";
        radio.infoItemUrl = item.url;
        Radio261558.access$5000(radio);
        radio.trackInfoShown = true;
        Radio261558.access$5400(radio);
        radio.showDialog(2);
    }
}
