package com.mivorio.dev137436.app239381;

/**
 * Progress of a playlist file or expander task. CANCELLED may be set from another thread.
 */
public enum TaskState {
    IDLE,
    PREPARING,
    READING,
    PARSING,
    EXPANDING,
    DONE,
    FAILED,
    CANCELLED
}
