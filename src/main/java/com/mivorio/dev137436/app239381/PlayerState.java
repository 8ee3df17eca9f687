package com.mivorio.dev137436.app239381;

/**
 * States of the audio player. The names travel as text in the STATE_CHANGED broadcast and in saved
 * preferences.
 */
public enum PlayerState {
    Preparing,
    Playing,
    Paused,
    Stopped
}
