/*
 * Runs the same steps as Radio261491$16 given a null TrackInfo: closes dialog 3, resets the
 * timeout, leaves artist, album, year and shoutcast blank, starts the periodic refresh and opens
 * dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261491$17 implements Runnable {
  final Radio261491 outer;
  final AudioItem item;
  Radio261491$17(Radio261491 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  @Override
  public final void run() {
    // Fall back to the item's own title and description.
    outer.removeDialog(3);
    outer.stopTrackInfoTimeout();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.startTrackInfoTimeout();
    outer.showingTrackInfo = true;
    outer.startTrackInfoPeriodicRefresh();
    outer.showDialog(2);
  }
}
