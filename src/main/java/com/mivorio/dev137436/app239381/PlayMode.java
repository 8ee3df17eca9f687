package com.mivorio.dev137436.app239381;

/**
 * How a remote episode is played: streamed, or downloaded first. The names are the values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
