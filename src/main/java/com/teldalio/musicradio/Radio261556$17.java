package com.teldalio.musicradio;

// Shows the track info of an audio item without the details of a track info lookup
final class Radio261556$17 implements Runnable {
	final Radio261556 this$0;
	final AudioItem item;
	
	Radio261556$17(final Radio261556 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
   	    this$0.removeDialog(3);
   	    Radio261556.access$5200(this$0);
   	    // As in the callback, access$5400 runs here after the fields are filled.
		// Save the current track info for display
    	this$0.trackInfoTitle = item.title;
        // No lookup result exists here, so all lookup fields are cleared.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio261556.access$5000(this$0);
        this$0.trackInfoReady = true;
        Radio261556.access$5400(this$0);
        this$0.showDialog(2);
	}
    
};
