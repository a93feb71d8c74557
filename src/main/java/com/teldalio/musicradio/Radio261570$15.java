/*
 * Receives a metadata download result for one item and passes it, with that item, to
 * Radio261570.showTrackInfo; on status codes -3 or -1 it stores the given string in the radio's
 * lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261570$15 implements MetadataTask.DownloadListener
{
    final AudioItem item;
    final Radio261570 radio;
    
    Radio261570$15(final Radio261570 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        Radio261570.showTrackInfo(this.radio, this.item, trackResult);
    }
    
    @Override
    public final void onStatus(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
