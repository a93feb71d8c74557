package com.teldalio.musicradio;

/**
 * Shows the info dialog with only the item's own title and description when no track info is
 * available.
 */
final class Radio261487$17 implements Runnable
{
	final  Radio261487 owner;
    final  AudioItem item;

    Radio261487$17(Radio261487 radio, AudioItem audioItem)
    {
         owner = radio;
         item = audioItem;
    }

	@Override
	public final void run(){
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the dialog is prepared after the fields are set, as in the track info callback.
		owner.trackTitle = item.title;
		owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        return;
	 }
}
