package com.teldalio.musicradio;

final class Radio261569$17
  implements Runnable
{
  final Radio261569 radio;
  final AudioItem item;

  Radio261569$17(Radio261569 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio261569.access$5200(this.radio);
    // This sets the same fields as a failed lookup, and access$5400 runs after the fields are set
    // here, as in the callback.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio261569.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio261569.access$5400(this.radio);
    // showingTrackInfo is set before showDialog(2), matching the order used in the callback.
    this.radio.showDialog(2);
  }
}
