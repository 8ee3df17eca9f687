package com.mivorio.dev137436.app239381;

/**
 * Reads a track's metadata from its URL.
 */
final class RemoteTrackInfoTask extends FileTrackInfoTask {

    RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }
}
