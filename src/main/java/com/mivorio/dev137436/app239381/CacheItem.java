package com.mivorio.dev137436.app239381;

/**
 * One item of the episode cache.
 */
public final class CacheItem {

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    /**
     * True once the download has finished.
     */
    boolean completed;
    String path = "";
    /**
     * The resume position in milliseconds.
     */
    int position;

    /**
     * Stands for an item that is not in the cache.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return state;
    }

    public boolean isCompleted() {
        return completed;
    }
}
