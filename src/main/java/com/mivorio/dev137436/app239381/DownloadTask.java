package com.mivorio.dev137436.app239381;

/**
 * One download of FileDownloader. The downloader's main thread sets cancelled; the copy loop on its
 * worker thread checks it.
 */
final class DownloadTask {
    final FileDownloader downloader;
    final String uri;
    volatile boolean cancelled;

    DownloadTask(FileDownloader downloader, String uri) {
        this.downloader = downloader;
        this.uri = uri;
    }
}
