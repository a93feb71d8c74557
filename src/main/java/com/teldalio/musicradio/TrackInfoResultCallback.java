/*
 * Callback that removes dialog 3 and copies artist, album and year from the TrackInfo, plus title
 * and description from the AudioItem, into Radio261590. It then sets showingTrackInfo and shows
 * dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoResultCallback implements TrackInfoCallback
{
  final Radio261590 radio;
  final AudioItem item;

  TrackInfoResultCallback(final Radio261590 radio261590, final AudioItem item) {
    this.radio = radio261590;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    Radio261590.access$5200(this.radio);
    this.radio.trackTitle = this.item.title;
    // A null TrackInfo blanks artist, album and year, which gives the same fields as
    // TrackInfoFallbackRunnable.
    if (trackInfo != null) {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackYear = trackInfo.year;
    } else {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackShoutcast = "";
    this.radio.trackDescription = this.item.description;
    Radio261590.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio261590.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
