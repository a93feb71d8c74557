/*
 * Fills the radio's track-info fields from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then marks the info as showing and opens dialog 2. It takes the same steps, in
 * the same order, as Radio261564$16 does with a null result.
 */
package com.teldalio.musicradio;

final class Radio261564$17 implements Runnable {

    final Radio261564 radio;

    final AudioItem item;

    Radio261564$17(Radio261564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio261564.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio261564.access$5000(radio);
        radio.trackInfoShowing = true;
        Radio261564.access$5400(radio);
        radio.showDialog(2);
    }
}
