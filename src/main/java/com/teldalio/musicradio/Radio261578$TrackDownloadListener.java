/*
 * Receives download results for one AudioItem: a downloaded track is handed with that item to the
 * outer Radio261578, while an error at most records the returned HTML.
 */
package com.teldalio.musicradio;

final class Radio261578$TrackDownloadListener implements MetadataTask.DownloadListener {
    final Radio261578 outer;
    final AudioItem item;

    Radio261578$TrackDownloadListener(Radio261578 radio261578, AudioItem audioitem) {
        outer = radio261578;
        item = audioitem;
    }

    @Override
    public final void onTrackDownloaded(TrackResult trackresult) {
        Radio261578.access$3100(outer, item, trackresult);
    }

    @Override
    public final void onDownloadError(String html, int result) {
        // Only result codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the
        // earlier value.
        if (result == -3 || result == -1) {
            outer.lastBadHtml = html;
        }
    }
}
