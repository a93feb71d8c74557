/*
 * Fills the radio's track-info fields and shows dialog 2 after closing dialog 3. Title and
 * description always come from the item. Artist, album and year come from trackInfo, or are set to
 * empty strings when it is null, so values from an earlier track are not shown.
 */
package com.teldalio.musicradio;

final class Radio261566$16 implements TrackInfoCallback {
    final Radio261566 radio;
    final AudioItem item;

    Radio261566$16(Radio261566 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio261566.access$5200(radio);
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio261566.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio261566.access$5400(radio);
        radio.showDialog(2);
    }
}
