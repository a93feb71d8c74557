/*
 * Fills the enclosing Radio261589's track fields from the captured AudioItem alone, blanking
 * artist, album, year and shoutcast, then replaces dialog 3 with dialog 2 in the same order as the
 * TrackInfo callback does for a null result.
 */
package com.teldalio.musicradio;

final class Radio261589$17 implements Runnable {

    final Radio261589 this$0;
    final AudioItem val$item;

    Radio261589$17(Radio261589 this$0, AudioItem item) {
        this.this$0 = this$0;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio261589.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio261589.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio261589.access$5400(this$0);
        this$0.showDialog(2);
    }
}
