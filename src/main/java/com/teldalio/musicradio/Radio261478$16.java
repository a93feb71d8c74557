/*
 * Callback that fills the track-info fields of a Radio261478 for one AudioItem and then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item, and a null
 * TrackInfo leaves artist, album and year empty.
 */
package com.teldalio.musicradio;

final class Radio261478$16 implements TrackInfoCallback {
    final Radio261478 radio;
    final AudioItem item;

    Radio261478$16(Radio261478 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio261478.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not track info arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio261478.access$5000(radio);
        radio.trackInfoAvailable = true;
        Radio261478.access$5400(radio);
        radio.showDialog(2);
    }
}
