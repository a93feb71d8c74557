/*
 * Relays a download's callbacks to a Radio261567 for one AudioItem: each stream status is passed
 * with the item to Radio261567.access$3100, and error text is kept only for codes -3 and -1.
 */
package com.teldalio.musicradio;

final class Radio261567$15
implements StreamInfoTask2.DownloadListener {
    final /* synthetic */ Radio261567 radio;
    final /* synthetic */ AudioItem item;

    Radio261567$15( Radio261567 radio2, AudioItem audioItem ) {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onStreamStatus( StreamStatus streamStatus ) {
        Radio261567.access$3100( this.radio, this.item, streamStatus );
    }

    @Override
    public final void onError( String string, int n ) {
        // Other codes are ignored, and lastBadHtml holds only the latest matching text.
        if ( n == -3 || n == -1 ) {
            this.radio.lastBadHtml = string;
        }
    }
}
