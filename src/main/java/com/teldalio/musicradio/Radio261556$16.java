/*
 * Handles a track-info result for one audio item: removes dialog 3, copies the item's title and
 * description plus the result's artist, album and year into the owning activity's fields, marks
 * them ready and shows dialog 2.
 */
package com.teldalio.musicradio;

// Receives the track info of an audio item and shows it
final class Radio261556$16 implements TrackInfoCallback {
	final Radio261556 this$0;
	final AudioItem item;
	
	Radio261556$16(final Radio261556 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
   	    this$0.removeDialog(3);
   	    Radio261556.access$5200(this$0);
		// Save the current track info for display
    	this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio261556.access$5000(this$0);
        // The ready flag is set only after every field is filled, before access$5400 and
        // showDialog(2) run.
        this$0.trackInfoReady = true;
        Radio261556.access$5400(this$0);
        this$0.showDialog(2);
	}
    
};
