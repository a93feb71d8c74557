package com.teldalio.musicradio;

final class Radio261559$17 implements Runnable {
	final Radio261559 outer;
	final AudioItem item;
	
	Radio261559$17(Radio261559 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
    }
	
	
	@Override
	public final void run() {
		outer.removeDialog(3); // Remove progress dialog

		outer.clearDisplayedTrack();
		// As in the callback path, the dialog is prepared after the fields are set, and only the
		// title and description are filled.
		
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";

		outer.trackDescription = item.description;
		
		outer.updateTrackDisplay();
		outer.showingTrackInfo = true;
		outer.prepareTrackDialog();

		outer.showDialog(2);
	}
};
