/*
 * Listener bound to one Radio261481 and one AudioItem: stream status goes to showTrackInfo for
 * that item, and download errors coded -1 or -3 keep the received text in lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261481$15 implements StreamInfoTask2.Listener
{

    @Override
    public final void onStreamStatus(StreamStatus streamstatus)
    {
        radio.showTrackInfo(item, streamstatus);
    }

    // StreamInfoTask2 reports a bad page as StreamStatus.empty() and calls no error method.
    public final void onDownloadError(String s, int i)
    {
        // Code 0 and every code other than -1 and -3 are ignored.
        switch(i)
        {
        case 0:
        default:
            return;

        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
    }

    final Radio261481 radio;
    final AudioItem item;

    Radio261481$15(Radio261481 radio261481, AudioItem audioitem)
    {
        radio = radio261481;
        item = audioitem;
    }
}
