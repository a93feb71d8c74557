/*
 * Shows the track info dialog for one audio item without any looked-up details, so only its title
 * and description are filled in.
 */
package com.teldalio.musicradio;

final class Radio261579$17 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Radio261579 this$0;
    
    Radio261579$17(final Radio261579 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Follows the same steps as the callback given a null result: dialog 3 goes first, and
        // every other field is emptied before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.hideProgress();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        // As in the callback path, the dialog is refreshed here after the fields are reset.
        this.this$0.refreshTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
