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

      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;

      radio.cleanUpTrackInfo();
      radio.showingTrackInfo = true;
      // Runs after the fields are set here, as in TrackInfoLoadListener, so it works from the
      // new values.
      radio.prepareTrackInfoText();
      // Dialog 2 is the track info dialog.
      radio.showDialog(2);
   }
}
