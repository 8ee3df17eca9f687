package com.mivorio.dev137436.app239381;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track, as its file tells them.
 */
final class TrackMetadata {
    private final String artist;
    private final String album;
    private final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads from a retriever whose data source is set, then releases it.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        try {
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException ignored) {
                // nothing is left to release
            }
        }
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
