/*
 * Track-info callback that removes dialog 3, sets the Radio261477 track fields from the bound
 * item's title and description and the result's artist, album and year, clears the Shoutcast
 * field, marks the info as shown and then shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261477$16 implements TrackInfoCallback {
    final Radio261477 radio;
    final AudioItem item;
    
    Radio261477$16(final Radio261477 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio261477.access$5200(this.radio);
        this.radio.trackTitle = this.item.title;
        // With a null result, artist, album and year are blanked, so values from an earlier track
        // are cleared.
        if (trackInfo != null) {
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
            this.radio.trackYear = trackInfo.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio261477.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio261477.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
