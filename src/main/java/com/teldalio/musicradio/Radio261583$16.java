/*
 * Runs when the track info lookup for one audio item returns, and writes the activity's track info
 * fields before dialog 2 is shown.
 */
package com.teldalio.musicradio;

// Fills in the track info fields from the looked-up track info and shows the track info dialog
final class Radio261583$16 implements TrackInfoCallback {
	final Radio261583 this$0;
	final AudioItem val$item;

	Radio261583$16(Radio261583 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio261583.access$5200(this$0);
		
		this$0.trackInfoTitle = val$item.title;
		
        // A null result still sets artist, album and year to empty strings, so values from an
        // earlier track never remain in these fields.
        if (trackinfo != null) {
	    	this$0.trackInfoArtist = trackinfo.artist;
	    	this$0.trackInfoAlbum = trackinfo.album;
	    	this$0.trackInfoYear = trackinfo.year;
        } else {
        	this$0.trackInfoArtist = "";
	    	this$0.trackInfoAlbum = "";
	    	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio261583.access$5000(this$0);

    	this$0.trackInfoDialogVisible = true;
    	Radio261583.access$5400(this$0);
    	
		this$0.showDialog(2);	
	}
}
