package com.teldalio.musicradio;

/** How the player gets its audio. */
public enum PlayerType {
    /**
     * STREAM is the only value, so every player streams.
     */
    STREAM
}
