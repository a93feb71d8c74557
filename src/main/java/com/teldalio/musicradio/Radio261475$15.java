package com.teldalio.musicradio;

/**
 * Receives metadata-download results for one AudioItem and passes them to its Radio261475 owner.
 */
final class Radio261475$15
    implements MetadataTask.DownloadListener
{

    @Override
    public final void onDownloaded(TrackResult trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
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
