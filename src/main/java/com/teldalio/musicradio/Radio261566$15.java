/*
 * A download listener bound to one radio and one item. A result goes back to the radio together
 * with that item, and certain error codes store the failing track in radio.lastBadHtml.
 */
package com.teldalio.musicradio;

import com.teldalio.musicradio.TrackDownloader.DownloadListener;

final class Radio261566$15 implements DownloadListener {
	final Radio261566 radio;
	final AudioItem item;

	Radio261566$15(Radio261566 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onResult(TrackResult result) {
        Radio261566.access$3100(radio, item, result);
    }

    @Override
    public final void onError(String track, int error) {
        // only error codes -3 and -1 are remembered
        if (error == -3 || error == -1) {
            radio.lastBadHtml = track;
        }
    }
}
