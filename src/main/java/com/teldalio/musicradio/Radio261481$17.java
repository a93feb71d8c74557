/*
 * Fills the track info fields when no tags are available: only title and description come from the
 * item, while artist, album, year and shoutcast are blank, then dialog 2 opens after dialog 3 is
 * removed.
 */
package com.teldalio.musicradio;

final class Radio261481$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.saveListState();
        // The list position is restored after the fields are set, before the dialog opens.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.syncPlayerUi();
        radio.showingTrackInfo = true;
        radio.restoreListPosition();
        radio.showDialog(2);
    }

    final Radio261481 radio;
    final AudioItem item;

    Radio261481$17(Radio261481 radio261481, AudioItem audioitem)
    {
        radio = radio261481;
        item = audioitem;
    }
}
