/*
 * Forwards a metadata download result for one AudioItem to its Radio261576 owner, and stores the
 * item name as lastFailedItem on status codes -3 or -1.
 */
package com.teldalio.musicradio;

import com.teldalio.musicradio.MetadataTask.DownloadListener;

final class TrackDownloadListener implements DownloadListener {

	final Radio261576 owner;
	final AudioItem item;

	TrackDownloadListener(Radio261576 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		Radio261576.access$3100(this.owner, this.item, result);
	}

	@Override
	public final void onStatus(String item, int result) {
		if ((result == -3) || (result == -1)) {
			this.owner.lastFailedItem = item;
		}
	}

}
