/*
 * Runnable that removes dialog 3 and shows dialog 2 for one audio item with only its title and
 * URL, clearing artist, song, album and comment.
 */
package com.teldalio.musicradio;

final class Radio261483$17 implements Runnable
	{

		final AudioItem item;
		final Radio261483 this$0;

		Radio261483$17(Radio261483 this$0, AudioItem audioitem)
		{
			this.this$0 = this$0;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			Radio261483.access$5200(this$0);
			this$0.dialogTitle = item.title;
			// The same steps as Radio261483$16 when its track-info result is null.
			this$0.dialogArtist = "";
			this$0.dialogSong = "";
			this$0.dialogAlbum = "";
			this$0.dialogComment = "";
			this$0.dialogUrl = item.url;
			Radio261483.access$5000(this$0);
			this$0.showingTrackInfo = true;
			Radio261483.access$5400(this$0);
			this$0.showDialog(2);
		}
	}
