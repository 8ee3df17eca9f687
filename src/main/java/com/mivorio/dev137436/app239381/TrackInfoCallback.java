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
        Radio64556.access$4200(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = (metadata != null) ? metadata.getArtist() : "";
        radio.trackInfoAlbum = (metadata != null) ? metadata.getAlbum() : "";
        radio.trackInfoYear = (metadata != null) ? metadata.getYear() : "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio64556.access$4600(radio);
        radio.showingTrackInfo = true;
        Radio64556.access$5000(radio);
        radio.showDialog(2);
    }
}
