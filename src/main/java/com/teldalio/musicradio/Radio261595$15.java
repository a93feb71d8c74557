/*
 * Forwards download callbacks for one audio item to the radio: metadata results go to
 * addMetadataResult, and HTML with certain statuses is kept.
 */
package com.teldalio.musicradio;

final class MetadataDownloadListener implements StreamInfoTask2.DownloadListener {

   private final Radio261595 radio;
   private final AudioItem item;

   MetadataDownloadListener(Radio261595 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataResult(StreamStatus status) {
      radio.addMetadataResult(item, status);
   }

   @Override
   public final void onHtmlReceived(String html, int approvedStatus) {
      if (approvedStatus == -3 ||
            approvedStatus == -1) {
         // Each matching HTML overwrites the previous one, so only the latest is kept.
         radio.lastBadHtml = html;
      }
   }
}
