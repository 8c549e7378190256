package com.belvotor.lagupadiband;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is read according to its type: a file under the playlist's
 * asset folder, a local file, a remote file, a live stream, or a playlist link (.pls or .m3u) that
 * expanding the playlist replaces with the streams it lists.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type a track-types array entry names, such as "asset" or "stream"; unknown names
         * are read as a remote file when the uri is a URL and as an asset otherwise.
         */
        static Type parse(String name, String uri) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException unknown) {
                return isUrl(uri) ? REMOTE : ASSET;
            }
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    private static boolean isUrl(String uri) {
        String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isRemote() {
        return isUrl(uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a file fetched over the network can be kept in the download cache.
     */
    public boolean isCacheable() {
        return isRemote();
    }

    /**
     * Two items are the same track when they have the same uri and title, whatever else differs.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri.equals(b.uri) && a.title.equals(b.title);
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * The uri without surrounding blanks and trailing slashes, so that two spellings of the same
     * address compare equal (ignoring case). Null gives "".
     */
    public static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return uri.equals(item.uri) && title.equals(item.title) && description.equals(item.description)
                && artist.equals(item.artist) && album.equals(item.album) && year.equals(item.year) && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri.hashCode() * 31 + title.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
