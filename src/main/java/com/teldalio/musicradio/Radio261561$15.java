/*
 * Passes stream status updates for one captured AudioItem back to the Radio261561 activity, and
 * stores the downloaded text on the activity for result codes -3 and -1 only.
 */
package com.teldalio.musicradio;

final class Radio261561$15
    implements StreamInfoTask2.DownloadListener
{

    Radio261561$15(Radio261561 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onStatus(StreamStatus streamstatus)
    {
        Radio261561.access$3100(radio, item, streamstatus);
    }

    @Override
    public final void onDownloadFinished(String s, int i)
    {
        // keep the response only for these result codes
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    final Radio261561 radio;
    final AudioItem item;
}
