/*
 * Forwards download events for one audio item to the radio: status updates go to
 * postDataAvailable, and some messages are stored on the radio.
 */
package com.teldalio.musicradio;

final class Radio261490$15 implements Downloader.DownloadListener
{
    final Radio261490 radio;
    final AudioItem item;

    Radio261490$15(final Radio261490 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(final StreamStatus streamStatus)
    {
        // The item captured at construction is passed along, so the radio knows which item this
        // status concerns.
        radio.postDataAvailable(item, streamStatus);
    }

    @Override
    public final void onMessage(final String s, final int n)
    {
        // Only codes -3 and -1 keep the message.
        if (n == -3 || n == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
