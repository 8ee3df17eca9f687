package com.mivorio.dev137436.app239381;

/**
 * The order in which a playlist's tracks follow one another.
 */
public enum PlaybackOrder {
    SEQUENTIAL,
    SHUFFLE
}
