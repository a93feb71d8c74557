/*
 * Fills Radio261572's info fields for one AudioItem once its TrackInfo arrives, then removes
 * dialog 3 and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261572$16 implements TrackInfoCallback
{
    final AudioItem val$item;
    final Radio261572 this$0;
    
    Radio261572$16(final Radio261572 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onInfoLoaded(final TrackInfo ti) {
        this.this$0.removeDialog(3);
        Radio261572.access$5200(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog with artist, album and comment blank; the title
        // and location come from the item in both cases, and notes are always blank.
        if (ti != null) {
            this.this$0.infoArtist = ti.artist;
            this.this$0.infoAlbum = ti.album;
            this.this$0.infoComment = ti.comment;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoComment = "";
        }
        this.this$0.infoNotes = "";
        this.this$0.infoLocation = this.val$item.location;
        Radio261572.access$5000(this.this$0);
        this.this$0.showingInfo = true;
        Radio261572.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
