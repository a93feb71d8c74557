package com.teldalio.musicradio;

final class Radio261557$17 implements Runnable {
	final Radio261557 activity;
	final AudioItem item;

	Radio261557$17(Radio261557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		// The dialog is prepared after the fields are filled and updateTrackInfoViews has pushed
		// the new values into the views.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
