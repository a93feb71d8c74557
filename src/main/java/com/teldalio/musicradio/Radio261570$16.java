/*
 * Fills the radio's track info fields for one item once track info arrives, then refreshes the
 * player UI, saves list state and replaces dialog 3 with dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261570$16 implements TrackInfoCallback
{
    final AudioItem item;
    final Radio261570 radio;
    
    Radio261570$16(final Radio261570 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio261570.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Title and description always come from the item; with no track info, artist, album and
        // year are set to empty strings so they still hold non-null values.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio261570.syncPlayerUi(this.radio);
        this.radio.showingTrackInfo = true;
        Radio261570.saveListState(this.radio);
        this.radio.showDialog(2);
    }
}
