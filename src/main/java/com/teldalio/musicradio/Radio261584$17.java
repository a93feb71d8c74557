/*
 * Fills the parent activity's track-info fields from its audio item alone, blanking all the
 * others, then hides the controls and swaps dialog 3 for dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261584$17 implements Runnable {

	Radio261584$17(Radio261584 parentActivityIn,AudioItem m )
	  {
		  outer=parentActivityIn;
		  this.m=m;
	  }
	final  Radio261584 outer;
	final AudioItem m;
 @Override
 public final void run(){
     // Show the track info without downloaded metadata.
     outer.removeDialog(3);
     outer.deferReadingTitleFromMediaScanner();

     outer.trackInfoTitle = m.title;
     outer.trackInfoArtist = "";
     outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = m.description;
     // Called only after every field is set, in the same order the metadata callback uses.
     outer.createShareTextAndContentUri();
     outer.showingTrackInfo = true;
     outer.hideControlsUi();
     outer.showDialog(2);
 }
}
