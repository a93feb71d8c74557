/*
 * Handles the result of a metadata download for one AudioItem. On success the TrackResult goes to
 * showTrackInfo. A failure with status -3 or -1 stores the returned text in lastBadHtml, and other
 * codes are ignored.
 */
package com.teldalio.musicradio;

final class Radio261484DownloadListener implements MetadataTask.DownloadListener {
    final Radio261484 radio;
    final AudioItem item;

    Radio261484DownloadListener(Radio261484 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override // com.teldalio.musicradio.MetadataTask.DownloadListener
    public final void onDownloaded(TrackResult html) {
        this.radio.showTrackInfo(this.item, html);
    }

    @Override // com.teldalio.musicradio.MetadataTask.DownloadListener
    public final void onFailed(String badHtml, int status) {
        if (status == -3 || status == -1) {
            this.radio.lastBadHtml = badHtml;
        }
    }
}
