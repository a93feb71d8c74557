/*
 * Passes the stream-info result for one item to the activity's showTrackInfo. On error code -3 or
 * -1 it stores the message in lastBadHtml, and it ignores every other code.
 */
package com.teldalio.musicradio;

final class Radio261587$15 implements StreamInfoTask2.DownloadListener {

    final Radio261587 activity;
    final AudioItem item;

    Radio261587$15(Radio261587 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(StreamStatus status) {
        activity.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String message, int errorCode) {

        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = message;
        }
    }
}
