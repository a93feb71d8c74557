/*
 * Fills the outer Radio261578's track-info fields once info for one AudioItem has loaded, then
 * shows dialog 2 after removing dialog 3. Title and description always come from the item, while
 * artist, album and year come from the loaded info.
 */
package com.teldalio.musicradio;

final class Radio261578$TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio261578 outer;
    final AudioItem item;

    Radio261578$TrackInfoLoadedCallback(Radio261578 radio261578, AudioItem audioitem) {
        outer = radio261578;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Radio261578.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared in both branches, so text from an earlier track is never left behind.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio261578.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio261578.access$5400(outer);
        outer.showDialog(2);
    }
}
