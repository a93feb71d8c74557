package com.teldalio.musicradio;

/**
 * Shows the track-info dialog for one item and fills in blanks when no TrackInfo is available.
 */
final class Radio261475$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings instead of null, so the fields show blank.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, because this path has no Shoutcast data.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoUi();
        owner.showDialog(2);
    }

    Radio261475$16(Radio261475 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }

    final Radio261475 owner;
    final AudioItem item;
}
