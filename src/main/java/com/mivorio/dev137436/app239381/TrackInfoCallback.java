/*
 * Runs when the info task ends. It closes progress dialog 3, copies the item's title and
 * description and the metadata's artist, album and year into Radio64556's fields, then shows
 * dialog 2.
 */
package com.mivorio.dev137436.app239381;

/**
 * Fills Radio64556's track info fields for one item once its metadata arrives, then shows
 * dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
    private final Radio64556 radio;
    private final AudioItem item;

    TrackInfoCallback(Radio64556 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public void onTrackInfoLoaded(TrackMetadata metadata) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        // Null metadata shows an empty artist, album and year.
        radio.trackInfoArtist = (metadata != null) ? metadata.getArtist() : "";
        radio.trackInfoAlbum = (metadata != null) ? metadata.getAlbum() : "";
        radio.trackInfoYear = (metadata != null) ? metadata.getYear() : "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // Once this is cleared, ProgressCancelListener no longer finds a task to cancel.
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
