package com.mivorio.dev137436.app239381;

/**
 * Whether a playlist's feed entries are expanded on the user's request or on their own.
 */
public enum ExpandMode {
    MANUAL,
    AUTOMATIC
}
