/*
 * Turns the stream metadata received for one item into the track-info fields of Radio64556, then
 * replaces dialog 3 with dialog 2 to show them. With usable metadata, the title gains the song
 * title and a status block lists online state, listeners, peak, maximum and bitrate. Otherwise
 * only the item title is used and the block stays empty.
 */
package com.mivorio.dev137436.app239381;

final class MetadataCallback implements MetadataListener {
    MetadataCallback(Radio64556 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataReceived(StreamMetadata metadata) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;

        // A null value and the shared empty instance both count as having no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            // When the song title is empty, the title is just the item title, with no blank lines.
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + nl + nl + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }

            StringBuilder shoutcast = new StringBuilder();

            // Any nonzero stream status counts as online.
            if (metadata.getStreamStatus() != 0) {
                shoutcast.append(radio.getString(R.string.metadata_status_online));
            } else {
                shoutcast.append(radio.getString(R.string.metadata_status_offline));
            }

            shoutcast.append(nl).append(radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(nl);
            shoutcast.append(radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(nl);
            shoutcast.append(radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(nl);
            shoutcast.append(radio.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            radio.trackInfoShoutcast = shoutcast.toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on every path, and track-info scrolling restarts at
        // the top.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }

    private final Radio64556 radio;
    private final AudioItem item;
}
