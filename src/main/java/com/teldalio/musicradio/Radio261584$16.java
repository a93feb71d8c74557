/*
 * Track-info callback that removes dialog 3, fills the parent activity's track-info fields from
 * its audio item and the received info, builds the share text, hides the controls and shows dialog
 * 2.
 */
package com.teldalio.musicradio;

final class Radio261584$16 implements TrackInfoCallback {

	Radio261584$16(Radio261584 parentActivityIn,AudioItem m )
	  {
		  outer=parentActivityIn;
		  this.m=m;
	  }
	final  Radio261584 outer;
	final AudioItem m;
 @Override
 public final void onTrackInfo(TrackInfo trackInfoIn){
     outer.removeDialog(3);

     outer.deferReadingTitleFromMediaScanner();

     outer.trackInfoTitle = m.title;

     // A null result blanks artist, album and year, so no values from an earlier track are left
     // showing.
     if (null == trackInfoIn) {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";

     } else {
         outer.trackInfoArtist = trackInfoIn.artist;
         outer.trackInfoAlbum = trackInfoIn.album;
         outer.trackInfoYear = trackInfoIn.year;
     }

     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = m.description;

     outer.createShareTextAndContentUri();
     outer.showingTrackInfo = true;

     outer.hideControlsUi();
     outer.showDialog(2);
 }
}
