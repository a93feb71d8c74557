/*
 * Does the same steps as the TrackInfoCallback in Radio261478$16 with no track info: removes
 * dialog 3, fills title and description from the item, clears artist, album, year and shoutcast,
 * marks track info available and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261478$17 implements Runnable {
    final Radio261478 radio;
    final AudioItem item;

    Radio261478$17(Radio261478 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio261478.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio261478.access$5000(radio);
        radio.trackInfoAvailable = true;
        Radio261478.access$5400(radio);
        radio.showDialog(2);
    }
}
