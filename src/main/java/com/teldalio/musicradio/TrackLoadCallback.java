package com.teldalio.musicradio;

/**
 * Shows the track-info dialog for one item with the tags that the lookup found.
 */
final class TrackLoadCallback
    implements TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Without a title tag the item's title is shown; missing tags come as empty strings.
        owner.trackInfoTitle = title.length() > 0 ? title : item.title;
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        // Always cleared, because this path has no Shoutcast data.
        owner.trackInfoShoutcast = "";
        // The description comes from the item, since the tags carry none.
        owner.trackInfoDescription = item.description;
        // Set before showDialog so the flag is true while dialog 2 opens.
        owner.showingTrackInfo = true;
        // Comes last, after every field has been filled.
        owner.showDialog(2);
    }

    /**
     * One callback per item and lookup; both fields are final.
     */
    TrackLoadCallback(Radio261475 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    final Radio261475 owner;
    final AudioItem item;
}
