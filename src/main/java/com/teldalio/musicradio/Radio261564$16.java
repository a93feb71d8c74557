/*
 * Callback that receives a track-info lookup for one AudioItem: it removes dialog 3, fills the
 * radio's trackInfo fields from the item and the result, marks the info as showing, and opens
 * dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261564$16 implements TrackInfoCallback {

    final Radio261564 radio;

    final AudioItem item;

    Radio261564$16(Radio261564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio261564.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so only the item's title and description
        // are shown.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio261564.access$5000(radio);
        radio.trackInfoShowing = true;
        Radio261564.access$5400(radio);
        radio.showDialog(2);
    }
}
