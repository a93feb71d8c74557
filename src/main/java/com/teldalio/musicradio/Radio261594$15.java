/*
 * Passes download results for one AudioItem on to its Radio261594 and records the ids of requests
 * that report certain statuses.
 */
package com.teldalio.musicradio;

final class Radio261594$15
  implements MetadataTask.DownloadListener
{
  final Radio261594 radio;
  final AudioItem item;

  Radio261594$15(Radio261594 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(TrackResult tr) {
    Radio261594.access$3100(radio, item, tr);
  }

  @Override
  public final void onStatus(String reqId, int status) {
    // Only statuses -3 and -1 store reqId in failedRequestId; other statuses are ignored.
    if (status == -3 || status == -1)
      radio.failedRequestId = reqId;
  }
}
