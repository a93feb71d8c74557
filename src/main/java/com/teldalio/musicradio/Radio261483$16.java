/*
 * Fills the dialog fields of its Radio261483 instance from a track-info result for one audio item,
 * then removes dialog 3 and shows dialog 2.
 */
package com.teldalio.musicradio;

final class Radio261483$16 implements TrackInfoCallback
	{

		final AudioItem item;
		final Radio261483 this$0;

		Radio261483$16(Radio261483 this$0, AudioItem audioitem)
		{
			this.this$0 = this$0;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			this$0.removeDialog(3);
			Radio261483.access$5200(this$0);
			this$0.dialogTitle = item.title;
			// A null result leaves artist, song and album empty, the same fields Radio261483$17
			// sets.
			if (trackinfo != null)
			{
				this$0.dialogArtist = trackinfo.artist;
				this$0.dialogSong = trackinfo.song;
				this$0.dialogAlbum = trackinfo.album;
			} else
			{
				this$0.dialogArtist = "";
				this$0.dialogSong = "";
				this$0.dialogAlbum = "";
			}
			this$0.dialogComment = "";
			this$0.dialogUrl = item.url;
			Radio261483.access$5000(this$0);
			this$0.showingTrackInfo = true;
			Radio261483.access$5400(this$0);
			this$0.showDialog(2);
		}
	}
