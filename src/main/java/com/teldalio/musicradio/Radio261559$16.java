/*
 * Track-info callback for one AudioItem: closes dialog 3 and fills the outer activity's track
 * fields from the item. Artist, album and year come from TrackInfo when it is present and are
 * blank otherwise; then it refreshes the display and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261559$16 implements TrackInfoCallback {
	final Radio261559 outer;

	final AudioItem item;
 	
	Radio261559$16(Radio261559 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
    }
	
	 
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3); // Remove progress dialog

		outer.clearDisplayedTrack();

		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";

		outer.trackDescription = item.description;
  
		outer.updateTrackDisplay();
		outer.showingTrackInfo = true;
		outer.prepareTrackDialog();

		outer.showDialog(2);
	}
};
