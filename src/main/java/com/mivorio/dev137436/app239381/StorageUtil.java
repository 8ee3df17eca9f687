package com.mivorio.dev137436.app239381;

import android.os.Environment;

/**
 * The state of the shared storage that holds the episode cache.
 */
final class StorageUtil {

    private StorageUtil() {
    }

    static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
