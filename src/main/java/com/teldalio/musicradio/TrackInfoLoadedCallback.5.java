/*
 * Once track info for an item arrives, copies the item's title and description plus any artist,
 * album and genre into its Radio261576 owner, marks the info available and replaces dialog 3 with
 * dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio261576 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio261576 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Radio261576.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo falls back to empty strings, as TrackInfoFallbackTask does, so the
		// dialog still opens without artist, album and genre.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoGenre = trackInfo.genre;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoGenre = "";
		}
		this.owner.trackInfoNotes = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio261576.access$5000(this.owner);
		this.owner.trackInfoAvailable = true;
		Radio261576.access$5400(this.owner);
		this.owner.showDialog(2);
	}

}
