/*
 * Fills the enclosing Radio261589's track fields from the captured AudioItem and the loaded
 * TrackInfo, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.teldalio.musicradio;

final class Radio261589$16 implements TrackInfoCallback {

    final Radio261589 this$0;
    final AudioItem val$item;

    Radio261589$16(Radio261589 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio261589.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        // A null TrackInfo blanks artist, album and year so values from an earlier track are not
        // shown; title and description always come from the AudioItem.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }

        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio261589.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio261589.access$5400(this$0);
        this$0.showDialog(2);
    }
}
