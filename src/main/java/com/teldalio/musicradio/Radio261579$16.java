/*
 * Fills the owning Radio261579's track info fields for one audio item when the lookup answers,
 * then opens dialog 2 after removing dialog 3.
 */
package com.teldalio.musicradio;

final class Radio261579$16 implements TrackInfoCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio261579 this$0;
    
    Radio261579$16(final Radio261579 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideProgress();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left over from a previous item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast text is cleared on both paths, so nothing from an earlier stream is shown.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
