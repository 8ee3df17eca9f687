package com.mivorio.dev137436.app239381;

/**
 * Receives a stream's statistics once StreamInfoTask has read them; StreamMetadata.empty() when
 * the server gave none.
 */
interface MetadataListener {
    void onMetadataReceived(StreamMetadata metadata);
}
