/*
 * Removes dialog 3, fills the Radio261575 instance's track-info fields from the item's title and
 * description and the fetched artist, album and year, then sets the layout and shows dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio261575 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio261575 context, AudioItem pItem) {
        radio = context;
        item = pItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.alignTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year, so only the
        // title and description are shown.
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
        radio.positionTrackInfoDialog();

        radio.showingTrackInfo = true;
        radio.setTrackInfoLayout();
        radio.showDialog(2);
    }
}
