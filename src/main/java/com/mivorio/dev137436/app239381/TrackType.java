package com.mivorio.dev137436.app239381;

/**
 * What an entry of a playlist is. The track type arrays name these constants.
 */
public enum TrackType {
    /** A podcast feed, expanded into its episodes. */
    FEED,
    REMOTE_AUDIO,
    LIVE_STREAM,
    LOCAL_FILE,
    ASSET,
    RESOURCE,
    EXTERNAL_LINK;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    boolean isLocal() {
        return this == LOCAL_FILE || this == ASSET || this == RESOURCE;
    }
}
