/*
 * Value object for one playlist track, carrying its uri, its texts and the StreamKind that decides
 * how AudioService plays it: as an asset, a remote file or a live stream. It also defines track
 * identity for the service and can be written to and read from a Parcel.
 */
package com.Velmerel.Velmerel;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist. Items are made by Playlist.PlaylistBuilder and the playlist loader.
public class AudioItem implements Parcelable {

    // What kind of track the uri names, from the track type in the resources.
    public enum StreamKind {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        // "stream" is a live stream; an unknown type is an asset when the file has no scheme.
        public static StreamKind fromType(String type, String file) {
            if ("asset".equals(type)) return ASSET;
            if ("stream".equals(type)) return LIVE;
            if ("remote".equals(type)) return REMOTE;
            return file != null && file.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * All texts and the uri are null, and the kind is ASSET.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamKind.ASSET);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public StreamKind stream;

    /**
     * Artist, album and year start as null.
     */
    public AudioItem(String uri, String title, String description, StreamKind stream) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.stream = stream;
    }

    // A sentinel that matches no track.
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return stream == StreamKind.ASSET;
    }

    // Asset paths are relative to the playlist folder: folder "sounds" and uri "a.mp3" give
    // "sounds/a.mp3"; a null or empty folder leaves the uri as it is.
    String assetPath(String folder) {
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    // Only remote files can be downloaded to the cache.
    public boolean isCacheable() {
        return stream == StreamKind.REMOTE;
    }

    // The uri of a network track is worth showing.
    public boolean isRemote() {
        // True for REMOTE and LIVE, while isCacheable is true only for REMOTE.
        return stream != StreamKind.ASSET;
    }

    // Same track: equal uri, title and kind.
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are ignored, so a track with fresh metadata still
        // counts as the same.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && stream == other.stream;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in this order, and the creator must read them in the same order.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(stream.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The uri is read sixth, after year, to match the write order; stream follows from the
            // seventh string.
            AudioItem item = new AudioItem(in.readString(), title, description, null);
            item.stream = StreamKind.valueOf(in.readString());
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
