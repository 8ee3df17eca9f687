package com.mivorio.dev137436.app239381;

/**
 * Announces the state changes of the service's own cache as STATUS_CHANGE broadcasts.
 */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    public void onItemStateChanged(String fileUri, CacheState state) {
        service.broadcastStatusChange(fileUri, state);
    }
}
