/*
 * Does the same field setup as the TrackInfo callback but with no metadata: title and URL come
 * from the item, the other track fields are blanked, and then dialog 2 is shown.
 */
package com.teldalio.musicradio;

final class Radio261594$17
  implements Runnable
{
  final Radio261594 radio;
  final AudioItem item;

  Radio261594$17(Radio261594 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio261594.access$5200(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackComment = "";
    radio.trackUrl = item.url;
    Radio261594.access$5000(radio);
    radio.showTrackInfo = true;
    Radio261594.access$5400(radio);
    radio.showDialog(2);
  }
}
