/*
 * Passes stream status for one audio item on to its Radio261483 instance, and stores info text in
 * streamInfo only when the second argument is -3 or -1; other values leave it unchanged.
 */
package com.teldalio.musicradio;

final class Radio261483$15 implements StreamInfoTask2.DownloadListener
{
		final AudioItem item;
		final Radio261483 this$0;

		Radio261483$15(Radio261483 this$0, AudioItem audioitem)
		{
			this.this$0 = this$0;
			item = audioitem;
		}

		@Override
		public final void onStatus(StreamStatus status)
		{
			Radio261483.access$3100(this$0, item, status);
		}

		@Override
		public final void onInfo(String info, int b)
		{
			// Only these result codes carry info text worth keeping.
			if (b == -3 || b == -1)
			{
				this$0.streamInfo = info;
			}
		}
	}
