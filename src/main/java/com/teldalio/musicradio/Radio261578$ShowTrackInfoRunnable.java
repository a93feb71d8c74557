/*
 * Fills the outer Radio261578's track-info fields from the AudioItem alone and shows dialog 2
 * after removing dialog 3. Only title and description are known here, so the other fields are
 * blanked.
 */
package com.teldalio.musicradio;

final class Radio261578$ShowTrackInfoRunnable implements Runnable {
    final Radio261578 outer;
    final AudioItem item;

    Radio261578$ShowTrackInfoRunnable(Radio261578 radio261578, AudioItem audioitem) {
        outer = radio261578;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio261578.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // These are set to empty so values from an earlier track do not carry over into this one.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio261578.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio261578.access$5400(outer);
        outer.showDialog(2);
    }
}
