package com.mivorio.dev137436.app239381;

/**
 * Why a playlist moves to another track: the user asked for it, or the current track ended.
 */
public enum TrackAdvance {
    MANUAL,
    AUTOMATIC
}
