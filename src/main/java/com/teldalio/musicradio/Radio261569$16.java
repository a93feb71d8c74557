/*
 * Fills the radio's track-info fields from a lookup result for one audio item, then removes dialog
 * 3 and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261569$16
  implements TrackInfoCallback
{
  final Radio261569 radio;
  final AudioItem item;

  Radio261569$16(Radio261569 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio261569.access$5200(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // The shoutcast field is cleared whether or not the lookup returned data.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio261569.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio261569.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
