/*
 * Broadcast receiver for audio cache service events; its onReceive ignores every intent.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio64556$AudioCacheServiceReceiver
    extends BroadcastReceiver {
    @Override
    public void onReceive(
        Context context,
        Intent intent) {
    }
}
