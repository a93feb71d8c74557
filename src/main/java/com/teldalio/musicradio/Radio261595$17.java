package com.teldalio.musicradio;

final class ShowEmptyTrackInfoTask implements Runnable {

   private final Radio261595 radio;
   private final AudioItem item;

   ShowEmptyTrackInfoTask(Radio261595 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is the progress dialog.
      radio.removeDialog(3);
      radio.removeErrorRunnableFromHandler();
      // Runs before the fields are set here, unlike TrackInfoLoadListener, so it works from the
      // previous values.
      radio.prepareTrackInfoText();

      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      radio.cleanUpTrackInfo();
      radio.showingTrackInfo = true;
      // Dialog 2 is the track info dialog.
      radio.showDialog(2);
   }
}
