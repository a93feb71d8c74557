package com.teldalio.musicradio;

/**
 * Listener for a track download task. On completion it passes the
 * result and the AudioItem to the owning Radio261571 instance; on
 * some failures it stores the HTML received so far in the owner.
 */
final class TrackDownloadListener
        implements TrackDownloadTask.DownloadListener {


    /**
     * Callbacks are forwarded to this instance, and a strong reference to it is kept for as long
     * as the listener exists.
     */
    final Radio261571 owner;

    /**
     * Reference to an AudioItem instance obtained from either an internal
     * Adapter's item or the current track.
     */
    final AudioItem item;



    /**
     * Constructor that simply assigns its parameters to the corresponding
     * attributes of this instance.
     *
     * @param raod     owning Radio261571 instance
     * @param newItem  AudioItem instance the download is for
     */
    TrackDownloadListener(Radio261571 raod,
                          AudioItem newItem) {
        owner = raod;

        item = newItem;
    } // TrackDownloadListener(Radio261571, AudioItem)



    /**
     * Passes the AudioItem held by this instance and the
     * result of the task to the owner.
     *
     * @param result    result of task
     */
    @Override
    public final void onDownloaded(TrackResult result) {
        // The item passed to the owner is the one captured at construction, so a later track
        // change does not change which item the result is shown for.
        owner.showTrackInfo(item,
                                    result);
    } // onDownloaded(TrackResult)



    /**
     * Stores the passed HTML in the owner if the status
     * is -3 or -1.
     *
     * @param   html    HTML downloaded before error occurred, if any
     * @param   status  status code reported by the task
     */
    @Override
    public final void onError(String html,
                        int status) {
        // Only these two status codes keep the partial HTML. Any other code leaves lastBadHtml at
        // its previous value.
        if ((status == -3) ||
            (status == -1)) {
            owner.lastBadHtml = html;
        }
    } // onError(String, int)

} // TrackDownloadListener class
