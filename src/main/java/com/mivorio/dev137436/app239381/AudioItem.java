package com.mivorio.dev137436.app239381;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * One track of a playlist: an episode, a station, or a local file. Items travel in intents and
 * saved instance state, so they are Parcelable. The URI identifies the item, also in the cache.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem(TrackType.REMOTE_AUDIO, "", "", null, null, 0, null, null);

    private final TrackType type;
    private final String uri;
    private final String title;
    private final String description;
    private final String date;
    /**
     * In seconds; 0 when unknown.
     */
    private final int duration;
    private final String artist;
    private final String album;

    AudioItem(TrackType type, String uri, String title, String description, String date, int duration,
            String artist, String album) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.date = date;
        this.duration = duration;
        this.artist = artist;
        this.album = album;
    }

    /**
     * An item that matches no other, for comparisons where there is no current item.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two missing items are not the same track.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public TrackType getTrackType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * The year of the item's date, or null without a readable date.
     */
    public String getYear() {
        Date when = (date != null) ? DateParser.parse(date) : null;
        if (when == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(when);
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    /**
     * No source of this program's items names a period.
     */
    public String getPeriod() {
        return null;
    }

    public boolean isRemoteAudio() {
        return type == TrackType.REMOTE_AUDIO;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE_AUDIO;
    }

    public boolean isLocal() {
        return type.isLocal();
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isResource() {
        return type == TrackType.RESOURCE;
    }

    public boolean isExternalLink() {
        return type == TrackType.EXTERNAL_LINK;
    }

    /**
     * Items on the network have a link that can be shared.
     */
    public boolean isLinkShared() {
        return !type.isLocal();
    }

    /**
     * An episode's audio is the enclosure of its feed item; the item stands for its enclosure.
     */
    public boolean hasEnclosure() {
        return type == TrackType.REMOTE_AUDIO || type.isLocal();
    }

    public AudioItem getEnclosure() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(artist);
        out.writeString(album);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt(), in.readString(), in.readString());
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
