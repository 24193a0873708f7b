/*
 * Carries a track through a Parcel and decides track identity by type and URI alone.
 * TrackType.fromName turns a configured name into a type and never fails.
 */
package com.BelbeLor.PandaRadioApp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One station or track of a playlist: its file (a url, or an asset path), its texts and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as named in a screen's _track_types array.
     */
    public enum TrackType {
        STREAM, FILE, ASSET;

        /** An unknown name is taken for a plain file. */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // The match ignores case, so "stream" and "Stream" give STREAM, while a name such
                // as "radio", or null, falls through to FILE.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        // Null texts become empty strings, so the length checks and uri.equals below never meet
        // null; the extra tags start empty.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.album = "";
        this.artist = "";
        this.year = "";
        this.genre = "";
        this.type = type;
    }

    /** The item that stands for "no item": it has no uri. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null first argument gives false instead of throwing; isSameAs handles a null second
        // argument.
        return a != null && a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a file that is fetched over the network can be downloaded into the cache. */
    public boolean isDownloadable() {
        // An asset, or an item with an empty URI such as empty(), is neither downloadable nor
        // shareable.
        return !isAsset() && uri.length() > 0;
    }

    /** Sharing names the uri only when it is a network address. */
    public boolean isShareable() {
        return !isAsset() && uri.length() > 0;
    }

    /** The same track: the same file of the same type, whatever the texts say. */
    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored, so one URI listed as STREAM and as FILE counts as two
        // tracks.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the fields back in this exact order, so a new field must go into
        // both methods at the same position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is first passed as null and then read from the parcel; valueOf needs the
            // exact constant name that writeToParcel wrote.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
