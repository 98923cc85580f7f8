package com.peldano.atifaslam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelable because the screens pass it as an extra and keep it in
 * their instance state.
 */
public class AudioItem implements Parcelable
{
    /**
     * The kinds of track the app treats apart. The code is what a screen's track_types array
     * holds for the track.
     */
    public enum TrackType
    {
        // A file bundled in the app's assets, under the playlist's folder
        ASSET("asset"),
        // A file on a web server: downloadable, with a stored resume position
        REMOTE_FILE("file"),
        // An endless stream from a SHOUTcast-style server: no download, no ringtone
        LIVE_STREAM("stream"),
        // A remote M3U list; expanding the playlist replaces it with the tracks it lists
        REMOTE_PLAYLIST("playlist");

        public final String code;

        TrackType(String code)
        {
            this.code = code;
        }

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown or missing code is told from the uri, so a track never lacks a type.
         */
        public static TrackType of(String code, String uri)
        {
            for (TrackType type : values())
            {
                if (type.code.equalsIgnoreCase(code != null ? code.trim() : ""))
                {
                    return type;
                }
            }

            String lower = uri != null ? uri.toLowerCase() : "";
            if (lower.startsWith("http://") || lower.startsWith("https://"))
            {
                return lower.endsWith(".m3u") ? REMOTE_PLAYLIST : REMOTE_FILE;
            }

            return ASSET;
        }
    }

    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.album = "";
        this.artist = "";
        this.year = "";
        this.type = type;
    }

    protected AudioItem(Parcel in)
    {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE_FILE;
    }

    /**
     * A web address means something to whoever receives the share text; an asset name does not.
     */
    public boolean shouldShareUri()
    {
        return type != TrackType.ASSET && uri.length() > 0;
    }

    /**
     * The same track: same address, kind and title. The empty item is the same as nothing.
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && uri.length() > 0 && uri.equals(other.uri) &&
            type == other.type && title.equals(other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
