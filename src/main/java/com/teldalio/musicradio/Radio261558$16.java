/*
 * Fills the radio's track-info fields for one audio item from a fetched TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261558$16 implements TrackInfoCallback {
    final Radio261558 radio;
    final AudioItem item;

    Radio261558$16(Radio261558 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio261558.access$5200(radio);
        radio.infoItemTitle = item.title;
        // A null result still leads to the dialog, with artist, song and album set to empty
        // strings so nothing from an earlier item remains.
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoSong = trackInfo.song;
            radio.infoAlbum = trackInfo.album;
        } else {
            radio.infoArtist = "";
            radio.infoSong = "";
            radio.infoAlbum = "";
        }
        // The comment is cleared whichever branch ran.
        radio.infoComment = "";
        radio.infoItemUrl = item.url;
        Radio261558.access$5000(radio);
        radio.trackInfoShown = true;
        Radio261558.access$5400(radio);
        radio.showDialog(2);
    }
}
