/*
 * Lists the states an item of the episode cache can be in, each paired with a string resource that
 * names it on the screens.
 */
package com.mivorio.dev137436.app239381;

import android.content.Context;

/**
 * The state of an item in the episode cache, with its label for the screens.
 */
public enum CacheState {
    NONE(R.string.cache_state_none),
    READY(R.string.cache_state_ready),
    QUEUED(R.string.cache_state_queued),
    DOWNLOADING(R.string.cache_state_downloading),
    DOWNLOADED(R.string.cache_state_downloaded),
    STREAMING(R.string.cache_state_streaming),
    PLAYING(R.string.cache_state_playing),
    PAUSED(R.string.cache_state_paused),
    STOPPED(R.string.cache_state_stopped),
    CANCELLED(R.string.cache_state_cancelled),
    ERROR(R.string.cache_state_error);

    private final int labelId;

    CacheState(int labelId) {
        this.labelId = labelId;
    }

    /**
     * Resolves the label through the given context at the time of the call, so the text follows
     * that context's current resources and locale.
     */
    public String getLabel(Context context) {
        return context.getString(labelId);
    }
}
