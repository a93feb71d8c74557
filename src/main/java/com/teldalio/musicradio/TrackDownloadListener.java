/*
 * Forwards stream-info results for one AudioItem to a Radio261493: each stream status is shown as
 * track info, and page HTML is kept in lastBadHtml when the status code is -3 or -1.
 */
package com.teldalio.musicradio;

final class TrackDownloadListener implements StreamInfoTask2.Listener {
    
    final Radio261493 radio;
    final AudioItem item;
    
    TrackDownloadListener(Radio261493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStreamStatus(StreamStatus strStatus) {
        radio.showTrackInfo(item, strStatus);
    };
    
    public final void onPageResult(String html, int statusCode) {
        if (statusCode == -3 || 
            statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }

}
