/*
 * Reads a track's metadata in doInBackground and hands the result, or null on failure, to the
 * listener in onPostExecute.
 */
package com.mivorio.dev137436.app239381;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's metadata from its file, or from its URL for an item on the network.
 */
class FileTrackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackInfoListener listener;

    FileTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A path holding "://" is a URL and goes through the overload that takes request
            // headers, here an empty map; anything else is read as a local file path.
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return TrackMetadata.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }
}
