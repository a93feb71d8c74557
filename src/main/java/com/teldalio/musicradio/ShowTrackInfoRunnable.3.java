package com.teldalio.musicradio;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio261575 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio261575 context, AudioItem pItem) {
        radio = context;
        item = pItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.alignTrackInfoDialog();

        radio.trackInfoTitle = item.title;
        // Shows only the item's own title and description, with the other fields left empty.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.positionTrackInfoDialog();

        radio.showingTrackInfo = true;
        // Here the layout is set after the fields are filled, as TrackInfoLoadedCallback
        // sets it, just before showing the dialog.
        radio.setTrackInfoLayout();
        radio.showDialog(2);
    }
}
