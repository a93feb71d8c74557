package com.teldalio.musicradio;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a live stream, a remote file or an asset. */
public class AudioItem implements Parcelable {

    /** The kinds of track in a station's track-types array. */
    public enum TrackType {
        LIVE_STREAM, REMOTE_FILE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public TrackType type;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    public AudioItem() {
    }

    /** A shared item that matches no real track. */
    public static AudioItem empty() {
        return null;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        return false;
    }

    /** True when the uri is a web link worth sharing. */
    public boolean hasShareableUri() {
        return false;
    }

    public boolean isSameAs(AudioItem other) {
        return false;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
