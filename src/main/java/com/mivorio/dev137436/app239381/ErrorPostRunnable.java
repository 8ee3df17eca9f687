package com.mivorio.dev137436.app239381;

/**
 * Shows the track info that the item alone gives, when its file could not be opened.
 */
final class ErrorPostRunnable implements Runnable {
    private final Radio64556 radio;
    private final AudioItem item;

    ErrorPostRunnable(Radio64556 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.infoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
