package com.teldalio.musicradio;

/**
 * On track info load, closes dialog 3 and opens dialog 2 showing the item with the loaded details.
 */
final class Radio261481$16 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.saveListState();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, using blank artist, album and year.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.syncPlayerUi();
        // Set after syncPlayerUi and before showDialog so the dialog is built in track-info mode.
        radio.showingTrackInfo = true;
        radio.restoreListPosition();
        radio.showDialog(2);
    }

    final Radio261481 radio;
    final AudioItem item;

    Radio261481$16(Radio261481 radio261481, AudioItem audioitem)
    {
        radio = radio261481;
        item = audioitem;
    }
}
