package com.mivorio.dev137436.app239381;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP requests of the feed expander and the downloader.
 */
final class HttpHelper {

    private HttpHelper() {
    }

    /**
     * Opens a GET request. acceptHeader and userAgent are sent when not null; the timeouts are in
     * milliseconds. A response of 400 or above is an IOException with the server's status line.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeout,
            int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's media type, parameters aside, is one of the given ones.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptable) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mediaType = contentType.split(";")[0].trim().toLowerCase();
        return unacceptable.contains(mediaType);
    }

    /**
     * Copies the response body into the file, announcing each chunk as a PROGRESS broadcast of the
     * task's downloader. Stops early once the task is cancelled. A body shorter than its length is
     * an IOException; a copy that does not reach the end of the body, cancelled or failed, deletes
     * its file.
     */
    static void copyToFile(HttpURLConnection connection, File file, DownloadTask task) throws IOException {
        long contentLength = connection.getContentLength();
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(file);
        boolean complete = false;
        try {
            byte[] buffer = new byte[16384];
            long totalRead = 0;
            int read = 0;
            while (!task.cancelled && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                totalRead += read;
                task.downloader.sendProgressBroadcast(task.uri, totalRead, Math.max(contentLength, 0));
            }
            if (read == -1 && totalRead < contentLength) {
                throw new IOException("Connection closed after " + totalRead + " of " + contentLength + " bytes");
            }
            complete = (read == -1);
        } finally {
            out.close();
            in.close();
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
