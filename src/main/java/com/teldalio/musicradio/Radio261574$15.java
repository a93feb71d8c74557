/*
 * Listener tied to one Radio261574 and one AudioItem: a completed download passes that item and
 * the StreamStatus to access$3100, and failure codes -3 or -1 keep the message in lastBadHtml.
 */
package com.teldalio.musicradio;

final class Radio261574$15
    implements MetadataTask.DownloadListener
{

    @Override
    public final void onComplete(StreamStatus streamstatus)
    {
        Radio261574.access$3100(outer, item, streamstatus);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    Radio261574$15(Radio261574 radio261574, AudioItem audioitem)
    {
        outer = radio261574;
        item = audioitem;
    }

    private final Radio261574 outer;
	private final AudioItem item;
}
