/*
 * Shows track info for one item with only its title and description, leaving artist, album, year
 * and the shoutcast field empty, following the same steps as the track info callback but without a
 * lookup result.
 */
package com.teldalio.musicradio;

final class Radio261570$17 implements Runnable
{
    final AudioItem item;
    final Radio261570 radio;
    
    Radio261570$17(final Radio261570 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, as in the other track info paths.
        this.radio.removeDialog(3);
        Radio261570.clearTrackInfo(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio261570.syncPlayerUi(this.radio);
        this.radio.showingTrackInfo = true;
        // Here the list state is saved after showingTrackInfo is set, as in the callback path.
        Radio261570.saveListState(this.radio);
        this.radio.showDialog(2);
    }
}
