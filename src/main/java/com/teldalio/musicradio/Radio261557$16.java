/*
 * Fills the activity's track info fields from a Shoutcast lookup for one item, then prepares and
 * shows dialog 2 after removing dialog 3. Title and description always come from the item. Artist,
 * album and year come from the result, or are blank when it is null.
 */
package com.teldalio.musicradio;

final class Radio261557$16 implements InfoCallback {
	final Radio261557 activity;
	final AudioItem item;

	Radio261557$16(Radio261557 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastTrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
