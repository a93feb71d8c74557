/*
 * Passes each stream status for one audio item back to the radio, together with that item.
 */
package com.teldalio.musicradio;

final class Radio261569$15 implements StreamDownloader.DownloadListener
{
  final Radio261569 radio;
  final AudioItem item;

  Radio261569$15(Radio261569 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamStatus(StreamStatus status)
  {
    Radio261569.access$3100(this.radio, this.item, status);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 overwrite lastStreamError; messages with other codes are dropped.
    if ((code == -3) || (code == -1))
      this.radio.lastStreamError = message;
  }
}
