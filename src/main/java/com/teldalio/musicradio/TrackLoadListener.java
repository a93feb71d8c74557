package com.teldalio.musicradio;

/**
 * Listens for the live stream's status.
 */
final class TrackLoadListener implements StreamInfoTask2.Listener {
    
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
    public final void onStreamStatus(StreamStatus status) {
        radio.showTrackInfo(item, status);
    }

    public final void onResponse(String lastGoodHtml, int responseCode) {

        // Only response codes -1 and -3 store the HTML, and they overwrite the previous value.
        if (-1 == responseCode || -3 == responseCode) {
            radio.lastBadHtml = lastGoodHtml;
        }
    }

}
