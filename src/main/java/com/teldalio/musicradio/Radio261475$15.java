package com.teldalio.musicradio;

/**
 * Receives the live-stream status for one AudioItem and passes it to its Radio261475 owner.
 */
final class Radio261475$15
    implements StreamInfoTask2.Listener
{

    @Override
    public final void onStreamStatus(StreamStatus status)
    {
        owner.showTrackInfo(item, status);
    }

    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }

    Radio261475$15(Radio261475 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    final Radio261475 owner;
    final AudioItem item;
}
