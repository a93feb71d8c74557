package com.teldalio.musicradio;

// Shows the track info dialog with only the title and description of the audio item
final class Radio261583$17 implements Runnable {
	final Radio261583 this$0;
	final AudioItem val$item;

	Radio261583$17(Radio261583 radio, AudioItem item) {
		this$0 = radio;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio261583.access$5200(this$0);
		
		this$0.trackInfoTitle = val$item.title;
		// Only the item's own title and description are known here, so the other fields are
		// cleared.
		this$0.trackInfoArtist = "";
    	this$0.trackInfoAlbum = "";
    	this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
		
		Radio261583.access$5000(this$0);
		this$0.trackInfoDialogVisible = true;
		// Here the access call comes after the fields are set, as in the callback that has track
		// info.
		Radio261583.access$5400(this$0);
		this$0.showDialog(2);		
	}
}
