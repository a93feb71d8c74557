/*
 * Fills the radio's track info fields once a TrackInfo lookup returns, then shows the info dialog.
 * It first closes dialog 3 and stops the request. A null result leaves artist, album and year
 * empty, while the title and description always come from the stored AudioItem, and the Shoutcast
 * field is always cleared.
 */
package com.teldalio.musicradio;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio261592 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio261592 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	radio.removeDialog(3);
    	Radio261592.stopTrackInfoRequest(radio);
        radio.trackInfoTitle = item.title;

        if(trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;
        Radio261592.updateTrackInfoText(radio);
        radio.showingTrackInfo = true;
        Radio261592.resetTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
