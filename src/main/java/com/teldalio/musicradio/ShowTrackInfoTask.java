/*
 * Fills the player activity's track-info fields from an AudioItem alone when no fetched TrackInfo
 * is available, then starts sharing and shows the track-info dialog, in the same order as
 * TrackInfoLoadedCallback.
 */
package com.teldalio.musicradio;

final class ShowTrackInfoTask implements Runnable {
    final PlayerActivity activity;
    final AudioItem item;

    ShowTrackInfoTask(PlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setViewValues();
        activity.trackInfoTitle = item.title;
        // Empty strings rather than null, matching the branch of TrackInfoLoadedCallback that gets
        // no TrackInfo.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.startSharing();
        activity.showingTrackInfo = true;
        // As in TrackInfoLoadedCallback, the dialog is prepared after the fields are set.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
