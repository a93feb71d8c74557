/*
 * Download listener that passes a metadata result, together with the item, to the radio's
 * showTrackInfoDialog. On failure it stores the returned page in lastBadHtml only for response
 * codes -1 and -3, and ignores every other failure.
 */
package com.teldalio.musicradio;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {

    final Radio261486 radio;

    final AudioItem item;

    TrackInfoDownloadListener(Radio261486 radio, AudioItem item) {

        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult) {

        radio.showTrackInfoDialog(item, trackResult);
    }

    @Override
    public final void onFailure(String html, int responseCode) {

        // Keep the page for these response codes
        if (responseCode == -3 || responseCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
