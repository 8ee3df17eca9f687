/*
 * Receives the cache service binding for Radio64556, marks the cache as available and switches it
 * to the app's cache file. On disconnect it clears that flag and the status provider.
 */
package com.mivorio.dev137436.app239381;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection {
    CacheConnection(Radio64556 radio) {
        this.radio = radio;
    }

    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder is cast through ServiceBinder, so it must come from the in-process service.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        radio.cacheAvailable = true;
        radio.audioCacheService.switchCache("Radio64556_cache.dat");
    }

    public void onServiceDisconnected(ComponentName className) {
        radio.cacheAvailable = false;
        radio.statusProvider = null;
    }

    private final Radio64556 radio;
}
