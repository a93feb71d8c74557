/*
 * Forwards stream download callbacks for one audio item to the radio object it was built with,
 * passing each status change on together with that item.
 */
package com.teldalio.musicradio;

final class Radio261558$15 implements StreamRequest.DownloadListener {
    final Radio261558 radio;
    final AudioItem item;

    Radio261558$15(Radio261558 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(StreamStatus status) {
        Radio261558.access$3100(radio, item, status);
    }

    /**
     * For any other code the message is dropped and the radio's earlier stream message stays as it
     * was.
     */
    @Override
    public final void onMessage(String message, int code) {
        // Only these result codes keep their message.
        if ((code == -3) || (code == -1))
            radio.streamMessage = message;
    }
}
