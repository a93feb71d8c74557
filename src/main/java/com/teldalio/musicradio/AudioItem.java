package com.teldalio.musicradio;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a live stream, a remote file or an asset. */
public class AudioItem implements Parcelable {

    /** The kinds of track in a station's track-types array. */
    public enum TrackType {
        /**
         * The order matters: parseType maps names to these constants by position.
         */
        LIVE_STREAM, REMOTE_FILE, ASSET, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * isSameAs compares it by identity; its fields stay null.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public TrackType type;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    public AudioItem() {
    }

    AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** The type named in a station's track-types array, or null; the names are in TrackType's order. */
    static TrackType parseType(String name) {
        // For example "asset" is at index 2, giving ASSET. An unknown or null name gives -1, then
        // null.
        int i = java.util.Arrays.asList("live", "file", "asset", "playlist").indexOf(name);
        return i < 0 ? null : TrackType.values()[i];
    }

    /** A shared item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        // Only http and https remote files count; a REMOTE_FILE with any other uri is not
        // downloadable.
        return type == TrackType.REMOTE_FILE && isHttp();
    }

    /** True when the uri is a web link worth sharing. */
    public boolean hasShareableUri() {
        return (type == TrackType.LIVE_STREAM || type == TrackType.REMOTE_FILE) && isHttp();
    }

    private boolean isHttp() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track (same uri); the empty sentinel is the same as nothing. */
    public boolean isSameAs(AudioItem other) {
        // Items without a uri are never the same, not even one item with itself.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. Null and an item are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        // Written by name, with null written as null. createFromParcel must read it back the same
        // way.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Fields are read in the order writeToParcel writes them, so both must change
            // together.
            AudioItem item = new AudioItem();
            item.uri = source.readString();
            String type = source.readString();
            item.type = type != null ? TrackType.valueOf(type) : null;
            item.title = source.readString();
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.description = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
