package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio64556$AudioCacheServiceReceiver
    extends BroadcastReceiver {
    /**
     * Not assigned in this class. onReceive reads it without dereferencing it.
     */
    Radio64556 activity;

    @Override
    public void onReceive(
        Context context,
        Intent intent) {
        Radio64556 activity1 = this.activity;
        Radio64556.access$4400();
    }
}
