/*
 * Fills the radio's track info fields for one audio item once track info arrives, then closes the
 * progress dialog and shows the track info dialog.
 */
package com.teldalio.musicradio;

final class TrackInfoLoadListener implements TrackInfoCallback {

   private final Radio261595 radio;
   private final AudioItem item;

   TrackInfoLoadListener(Radio261595 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is the progress dialog.
      radio.removeDialog(3);
      radio.removeErrorRunnableFromHandler();

      radio.trackInfoTitle = item.title;
      if (trackInfo != null) {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;

      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // Shoutcast text is always cleared here, and the title and description come from the item
      // rather than the result.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      radio.cleanUpTrackInfo();
      radio.showingTrackInfo = true;
      radio.prepareTrackInfoText();
      // Dialog 2 is the track info dialog.
      radio.showDialog(2);
   }
}
