/*
 * Runs as an IntentService, so each request is handled on the service's worker thread. The named
 * private file is read whole as UTF-8 text, parsed by AudioCacheMap.fromJson, and the outcome is
 * reported back by broadcast.
 */
package com.mivorio.dev137436.app239381;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the app's file named in extra.FILENAME and answers with the LOADED
 * broadcast, which carries the map as extra.AUDIO_CACHE, or with CANCELLED or ERROR. A file that is
 * not there yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_BASE = "com.mivorio.dev137436.app239381.AudioCacheLoader.broadcast.";

    /**
     * Set when the service is destroyed and read on the worker thread, hence volatile, so a
     * request still running reports CANCELLED instead of a result.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
        AudioCacheMap cache = null;
        try {
            // A read or parse failure leaves cache null, which selects ERROR below.
            cache = AudioCacheMap.fromJson(read(filename));
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cancellation wins over success, so a map read just before onDestroy is not sent.
        Intent broadcast = new Intent(BROADCAST_BASE + (cancelled ? "CANCELLED" : cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is echoed on every outcome so a receiver can tell which load answered.
        broadcast.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", filename);
        if (cache != null && !cancelled) {
            broadcast.putExtra("com.mivorio.dev137436.app239381.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }

    private String read(String filename) throws IOException {
        InputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of file; finally closes the
            // stream even when reading throws.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
