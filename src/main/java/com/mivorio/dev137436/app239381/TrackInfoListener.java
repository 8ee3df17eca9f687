package com.mivorio.dev137436.app239381;

/**
 * Receives a track's metadata once a track info task has read it; null when it could not.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackMetadata metadata);
}
