/*
 * Download listener tied to one audio item: each status update goes to the outer screen's
 * showTrackInfo, and error codes -3 and -1 store the first argument in lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261491$15 implements DownloadStreamManager.DownloadListener {
  final Radio261491 outer;
  final AudioItem item;
  Radio261491$15(Radio261491 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  @Override
  public final void onStatus(StreamStatus status) {
    outer.showTrackInfo(item, status);
  }
  @Override
  public final void onError(String h, int error) {
    if (error == -3 || error == -1) {
      outer.lastBadHtml = h;
    }
  }
}
