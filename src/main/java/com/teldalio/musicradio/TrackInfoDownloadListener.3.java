/*
 * Forwards StreamInfoTask2 download events for one AudioItem to the player activity; status
 * updates go to handleStreamStatus, and an error keeps its HTML only for codes -3 and -1, while
 * other codes are ignored.
 */
package com.teldalio.musicradio;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    final PlayerActivity activity;
    final AudioItem item;

    TrackInfoDownloadListener(PlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatus(StreamStatus streamStatus) {
        activity.handleStreamStatus(item, streamStatus);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = html;
        }
    }
}
