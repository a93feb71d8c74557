/*
 * Fills the Radio261484 track fields when track info arrives, then closes dialog 3 and opens
 * dialog 2. Title and description always come from the AudioItem. Artist, album and year come from
 * the TrackInfo, or are blank when it is null, and the shoutcast field is always blank.
 * showingTrackInfo is set before updateTrackInfoText rebuilds the text.
 */
package com.teldalio.musicradio;

final class Radio261484TrackInfoCallback implements TrackInfoCallback {
    final Radio261484 radio;
    final AudioItem item;

    Radio261484TrackInfoCallback(Radio261484 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // com.teldalio.musicradio.TrackInfoCallback
    public final void onTrackInfo(TrackInfo track) {
        this.radio.removeDialog(3);
        Radio261484.clearTrackInfo(this.radio);
        this.radio.trackTitle = this.item.title;
        if (track != null) {
            this.radio.trackArtist = track.artist;
            this.radio.trackAlbum = track.album;
            this.radio.trackYear = track.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio261484.refreshPlaybackUi(this.radio);
        this.radio.showingTrackInfo = true;
        Radio261484.updateTrackInfoText(this.radio);
        this.radio.showDialog(2);
    }
}
