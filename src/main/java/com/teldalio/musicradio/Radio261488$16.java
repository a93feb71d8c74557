/*
 * Track-info callback that removes dialog 3 and fills the activity's track fields from the item
 * and any TrackInfo found. It calls access$5200 before filling the fields, and access$5000 and
 * access$5400 between filling them and showing dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261488$16 implements TrackInfoCallback {
    final Radio261488 this$0;
    final AudioItem val$item;


    Radio261488$16(Radio261488 radio, final AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        this$0.removeDialog(3);
        Radio261488.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        // With no result, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if (result != null) {
            this$0.trackArtist = result.artist;
            this$0.trackAlbum = result.album;
            this$0.trackYear = result.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio261488.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio261488.access$5400(this$0);
        this$0.showDialog(2);
    }
}
