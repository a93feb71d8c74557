/*
 * Runnable doing the same dialog switch as the track-info callback, but with no lookup result:
 * title and description come from the item, and every other track field is cleared.
 */
package com.teldalio.musicradio;

final class Radio261488$17
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio261488.access$5200(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        Radio261488.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio261488.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Radio261488 this$0;
    final AudioItem val$item;

    Radio261488$17(final Radio261488 radio, final AudioItem item) {
        this$0 = radio;
        val$item = item;
    }
}
