package com.teldalio.musicradio;

/**
 * Listens for track download to finish.
 */
final class TrackLoadListener implements TrackDownloader.DownloadListener {
    
    final Radio261580 radio;
    final AudioItem item;

    /**
     * Class constructor.
     * @param radio the parent radio activity
     * @param item the current track
     */
    TrackLoadListener(Radio261580 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item  = item;
    }
    
    @Override
    public final void onResult(TrackResult trackResult) {
        radio.showTrackInfo(item, trackResult);
    }

    @Override
    public final void onResponse(String lastGoodHtml, int responseCode) {

        // Only response codes -1 and -3 store the HTML, and they overwrite the previous value.
        if (-1 == responseCode || -3 == responseCode) {
            radio.lastBadHtml = lastGoodHtml;
        }
    }

}
