/*
 * Receives stream-download events for one AudioItem on behalf of Radio261568. Status updates go
 * with the item to access$3100, and for errors only codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261568$15 implements StreamInfoTask2.DownloadListener
{
    Radio261568$15(Radio261568 radio, AudioItem item)
    {
        this.radio = radio;
        this.audioItem = item;
    }


    @Override
    public final void onStreamStatus(StreamStatus streamStatus)
    {
        Radio261568.access$3100(radio, audioItem, streamStatus);
    }


    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }


    final Radio261568 radio;
    final AudioItem audioItem;
}
