package com.mivorio.dev137436.app239381;

/**
 * Once the cached file of an item is deleted, marks the item as no longer downloaded and announces
 * the DELETED broadcast.
 */
final class FileDeleteCallback {
    private final AudioCacheService service;
    private final String fileUri;
    private final String path;

    FileDeleteCallback(AudioCacheService service, String fileUri, String path) {
        this.service = service;
        this.fileUri = fileUri;
        this.path = path;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            service.setItemCompleted(fileUri, false);
            service.setItemStatus(fileUri, CacheState.READY);
            service.broadcastDeleted(fileUri, path);
        } else {
            service.broadcastFileError(path);
        }
    }
}
