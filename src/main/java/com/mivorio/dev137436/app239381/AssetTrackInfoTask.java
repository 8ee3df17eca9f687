/*
 * Opens the first asset descriptor it is given with a MediaMetadataRetriever, reads its metadata
 * through TrackMetadata.read, and hands the result to the listener given at construction.
 */
package com.mivorio.dev137436.app239381;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a track's metadata from an asset of the app.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read, by its offset and length within its file; if the
            // retriever rejects it, the listener receives null.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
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
