/*
 * Fills the owner's track info with only the item's title and description, clears artist, album,
 * genre and notes, then marks the info available and replaces dialog 3 with dialog 2.
 */
package com.teldalio.musicradio;

final class TrackInfoFallbackTask implements Runnable {

	final Radio261576 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Radio261576 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio261576.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoGenre = "";
		this.owner.trackInfoNotes = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio261576.access$5000(this.owner);
		this.owner.trackInfoAvailable = true;
		Radio261576.access$5400(this.owner);
		this.owner.showDialog(2);
	}

}
