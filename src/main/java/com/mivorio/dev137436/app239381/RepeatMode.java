package com.mivorio.dev137436.app239381;

/**
 * What happens when a track ends: stop after the last track, repeat the track, or wrap around.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
