/*
 * Callback for one audio item's stream status download that passes the parsed status on to the
 * owning Radio261582 instance.
 */
package com.teldalio.musicradio;

    final class Radio261582$15 implements StreamStatusDownloader.DownloadListener {
    	
    	Radio261582$15(Radio261582 radio261582, AudioItem audioitem)
		{
			radio = radio261582;
			item = audioitem;
		}
    	
        @Override
        public final void onResult(String html, int status)
        {
            // Only statuses -3 and -1 store the returned HTML in lastBadHtml; any other status
            // leaves that field as it was.
            if(status == -3 || status == -1)
                radio.lastBadHtml = html;
        }

        @Override
        public final void onStreamStatus(StreamStatus streamstatus)
        {
            Radio261582.access$3100(radio, item, streamstatus);
        }
        final Radio261582 radio;
        final AudioItem item;
    }
