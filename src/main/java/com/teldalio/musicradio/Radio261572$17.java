/*
 * Shows the info dialog for one AudioItem using only its title and location, with every other info
 * field blank; the steps and dialog calls match the TrackInfoCallback path for a null TrackInfo.
 */
package com.teldalio.musicradio;

final class Radio261572$17 implements Runnable
{
    final AudioItem val$item;
    final Radio261572 this$0;
    
    Radio261572$17(final Radio261572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio261572.access$5200(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoNotes = "";
        this.this$0.infoLocation = this.val$item.location;
        Radio261572.access$5000(this.this$0);
        this.this$0.showingInfo = true;
        Radio261572.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
