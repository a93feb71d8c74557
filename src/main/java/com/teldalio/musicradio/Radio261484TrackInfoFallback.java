package com.teldalio.musicradio;

/**
 * Fallback that shows only the item's own title and description when no track info is available.
 */
final class Radio261484TrackInfoFallback implements Runnable {
    final Radio261484 radio;
    final AudioItem item;

    Radio261484TrackInfoFallback(Radio261484 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.radio.removeDialog(3);
        Radio261484.clearTrackInfo(this.radio);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        Radio261484.refreshPlaybackUi(this.radio);
        this.radio.showingTrackInfo = true;
        // Here the text is rebuilt after the fields are set and after the flag is raised, as in
        // the callback.
        Radio261484.updateTrackInfoText(this.radio);
        this.radio.showDialog(2);
    }
}
