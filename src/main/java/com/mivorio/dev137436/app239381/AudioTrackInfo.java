package com.mivorio.dev137436.app239381;

/**
 * The episode cache: per item URI, its cache state, the downloaded file and whether it is complete,
 * and the resume position in milliseconds.
 */
public interface AudioTrackInfo {

    CacheItem getCacheItem(String fileUri);

    /**
     * The listener hears of every change of an item's state.
     */
    void setListener(CacheListener listener);

    boolean hasItem(String fileUri);

    void setItemProgress(String fileUri, int position);

    /**
     * -1 for an item that is not in the cache.
     */
    int getItemProgress(String fileUri);

    void setItemProgressStatus(String fileUri, int position, CacheState status);

    void setItemStatus(String fileUri, CacheState status);

    CacheState getItemStatus(String fileUri);

    void setItemPath(String fileUri, String path);

    String getItemPath(String fileUri);

    /**
     * Where the item plays from: its downloaded file, else its URI.
     */
    String getItemLocation(String fileUri);

    void setItemCompleted(String fileUri, boolean completed);

    String getCacheDirectory();

    boolean isItemDownloaded(String fileUri);

    String createItemPath(String fileUri);
}
