/*
 * Track-info callback for one audio item: it closes dialog 3, stops the timeout, fills the outer
 * screen's track-info fields, restarts the timeout and periodic refresh, then opens dialog 2. A
 * null TrackInfo blanks artist, album and year; title and description always come from the item.
 */
package com.teldalio.musicradio;

final class Radio261491$16 implements TrackInfoCallback {
  final Radio261491 outer;
  final AudioItem item;
  Radio261491$16(Radio261491 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo t) {
    outer.removeDialog(3);
    outer.stopTrackInfoTimeout();
    outer.trackInfoTitle = item.title;
    if (t != null) {
      outer.trackInfoArtist = t.artist;
      outer.trackInfoAlbum = t.album;
      outer.trackInfoYear = t.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.startTrackInfoTimeout();
    outer.showingTrackInfo = true;
    outer.startTrackInfoPeriodicRefresh();
    outer.showDialog(2);
  }
}
