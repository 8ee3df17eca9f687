package com.mivorio.dev137436.app239381;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with its current track, player state, repeat mode and playback
 * order. The id is the playlist's path ("Folder/name"): two playlists with one id are the same
 * playlist, even when they are different objects.
 */
public class Playlist {

    private static final Random random = new Random();

    final String id;
    final String title;
    String description;
    String author;
    Uri image;
    List<String> category = new ArrayList<String>();
    String ownerClassName;
    final List<AudioItem> items = new ArrayList<AudioItem>();

    private int currentIndex = -1;
    private PlayerState state = PlayerState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * True when one of the entries is a feed with a file to expand.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.valueOf(types[i]) == TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Comparisons work on ids and item URIs alone, which need no preparation.
     */
    static void beginComparison() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthor() {
        return author;
    }

    public Uri getImage() {
        return image;
    }

    public List<String> getCategory() {
        return category;
    }

    /**
     * The folder part of the path; local files and assets are found in it.
     */
    public String getFolder() {
        int slash = (id != null) ? id.indexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    public String getOwnerClassName() {
        return ownerClassName;
    }

    /**
     * The owner's class name without its package.
     */
    public String getOwnerName() {
        return (ownerClassName != null) ? ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1) : "";
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the playlist.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfPath(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).getUri(), uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public PlayerState getState() {
        return state;
    }

    public void setPlayerState(PlayerState state) {
        this.state = state;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackOrder getPlaybackOrder() {
        return playbackOrder;
    }

    public void setPlaybackOrder(PlaybackOrder playbackOrder) {
        this.playbackOrder = playbackOrder;
    }

    /**
     * Moves to the track that follows by the playback order and repeat mode. A track that ends in
     * repeat-one mode stays current; a manual move always moves. Past the last track the playlist
     * wraps only in repeat-all mode. Returns false when there is no track to move to.
     */
    public boolean selectNext(TrackAdvance advance) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next;
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) {
            next = (currentIndex + 1 + random.nextInt(size - 1)) % size;
        } else if (currentIndex + 1 < size) {
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return false;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves back one track; before the first only repeat-all mode wraps to the last.
     */
    public boolean selectPrevious() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * The same playlist, possibly another copy of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isEquivalentTo(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * This very object.
     */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }
}
