package com.mivorio.dev137436.app239381;

/**
 * Announces the state changes of a cache that the loader brought in as STATUS_CHANGE broadcasts.
 */
final class LoaderCacheListener implements CacheListener {
    private final AudioCacheService.AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    public void onItemStateChanged(String fileUri, CacheState state) {
        receiver.service.broadcastStatusChange(fileUri, state);
    }
}
