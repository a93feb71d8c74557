/*
 * Runnable that fills Radio261590's track fields from the AudioItem alone: title and description
 * are copied, and artist, album, year and shoutcast are blanked. It then sets showingTrackInfo and
 * shows dialog 2, matching what TrackInfoResultCallback does with a null TrackInfo.
 */
package com.teldalio.musicradio;

final class TrackInfoFallbackRunnable implements Runnable
{
  final Radio261590 radio;
  final AudioItem item;

  TrackInfoFallbackRunnable(final Radio261590 radio261590, final AudioItem item) {
    this.radio = radio261590;
    this.item = item;
  }
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio261590.access$5200(this.radio);
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    Radio261590.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio261590.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
