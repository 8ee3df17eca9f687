/*
 * Runs each request on the IntentService worker thread: the map arrives rebuilt from its Parcel
 * form, its JSON is written as UTF-8 over the named private file, and the outcome is broadcast
 * with the filename echoed.
 */
package com.mivorio.dev137436.app239381;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map handed in extra.AUDIO_CACHE to the app's file named in extra.FILENAME, and
 * answers with the SAVED, CANCELLED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_BASE = "com.mivorio.dev137436.app239381.AudioCacheSaver.broadcast.";

    /**
     * Set by onDestroy and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app239381.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev137436.app239381.extra.AUDIO_CACHE");
        // Stays ERROR when the filename or map extra is missing or writing fails; only a completed
        // write becomes SAVED.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (filename != null && cache != null) {
            try {
                // MODE_PRIVATE truncates the file, so each save replaces the earlier contents
                // rather than appending.
                OutputStream out = openFileOutput(filename, MODE_PRIVATE);
                try {
                    out.write(cache.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app239381.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
