/*
 * Receives read tags for one item, removes dialog 3, fills the radio's track info fields and opens
 * dialog 2. An empty title falls back to the item's title. List state is saved before the fields
 * change and restored before the dialog opens.
 */
package com.teldalio.musicradio;

final class Radio261481$16 implements TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        radio.removeDialog(3);
        radio.saveListState();
        // Calls length() on title, so title must not be null here.
        radio.trackInfoTitle = title.length() > 0 ? title : item.title;
        // Tags that could not be read arrive blank, and the dialog still opens.
        radio.trackInfoArtist = artist;
        radio.trackInfoAlbum = album;
        radio.trackInfoYear = year;
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.syncPlayerUi();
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
