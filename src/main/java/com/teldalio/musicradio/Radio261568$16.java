/*
 * Fills Radio261568's track-info fields when a lookup finishes, then shows dialog 2 in place of
 * dialog 3. Title and description always come from the AudioItem, and artist, album and year come
 * from the result.
 */
package com.teldalio.musicradio;

final class Radio261568$16 implements TrackInfoCallback
{
    Radio261568$16(Radio261568 radio, AudioItem item)
    {
        this.radio = radio;
        this.audioItem = item;
    }
    
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.dissmissFetchTrackInfoDialog();

        radio.trackInfoTitle = audioItem.title;

        // A null result blanks artist, album and year, so no values from an earlier track remain.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio261568.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.dissmissTrackInfoDialog();
        radio.showDialog(2);
    }
    
    
    final Radio261568 radio;
    final AudioItem audioItem;
}
