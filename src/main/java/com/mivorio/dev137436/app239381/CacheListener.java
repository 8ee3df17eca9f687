package com.mivorio.dev137436.app239381;

/**
 * Hears of changes of a cache item's state.
 */
interface CacheListener {
    void onItemStateChanged(String fileUri, CacheState state);
}
