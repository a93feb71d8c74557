/*
 * Fills the Radio261594 track fields from the item and the downloaded TrackInfo, then swaps dialog
 * 3 for dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261594$16
  implements TrackInfoCallback
{
  final Radio261594 radio;
  final AudioItem item;

  Radio261594$16(Radio261594 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    radio.removeDialog(3);
    Radio261594.access$5200(radio);
    radio.trackTitle = item.title;
    // A null TrackInfo blanks the artist, album and year, while the title and URL still come from
    // the item.
    if (ti != null) {
      radio.trackArtist = ti.artist;
      radio.trackAlbum = ti.album;
      radio.trackYear = ti.year;
    } else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackComment = "";
    radio.trackUrl = item.url;
    Radio261594.access$5000(radio);
    radio.showTrackInfo = true;
    Radio261594.access$5400(radio);
    radio.showDialog(2);
  }
}
