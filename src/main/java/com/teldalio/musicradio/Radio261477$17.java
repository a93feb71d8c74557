/*
 * Runnable that does the same as the track-info callback given a null result: it removes dialog 3,
 * takes the title and description from the item, blanks artist, album, year and Shoutcast, marks
 * the info as shown and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261477$17 implements Runnable {
    final Radio261477 radio;
    final AudioItem item;
    
    Radio261477$17(final Radio261477 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio261477.access$5200(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio261477.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio261477.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
