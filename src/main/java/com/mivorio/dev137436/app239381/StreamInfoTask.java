/*
 * doInBackground fetches the statistics page on the background thread, and onPostExecute hands the
 * result to the listener on the main thread. Any read or parse failure yields the empty metadata
 * instead of null.
 */
package com.mivorio.dev137436.app239381;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the /7.html page beside it on its server:
 * "listeners,status,peak,max,unique,bitrate,song title" inside the page's body.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {

    /**
     * SHOUTcast servers answer the page only to browsers; to others they send the stream.
     */
    private static final String BROWSER = "Mozilla/5.0 (compatible)";

    private final MetadataListener listener;

    StreamInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... streamUrls) {
        try {
            String page = read(new URL(new URL(streamUrls[0]), "7.html").toString());
            // Tags are stripped and the split is limited to seven parts, so commas inside the
            // title stay in the last field: 3,1,10,100,5,128,Foo, Bar gives the title Foo, Bar.
            String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return StreamMetadata.empty();
    }

    private static String read(String url) throws IOException {
        HttpURLConnection connection = HttpHelper.openConnection(url, "text/html", BROWSER, 15000, 15000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reading stops once 8192 bytes are held, so a server that sends audio cannot grow the
            // page without end; the last chunk can bring it to 9215 bytes.
            for (int n; (n = in.read(buffer)) != -1 && page.size() < 8192; ) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataReceived(metadata);
    }
}
