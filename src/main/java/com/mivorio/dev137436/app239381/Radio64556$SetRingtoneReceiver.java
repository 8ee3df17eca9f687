/*
 * Broadcast receiver for the ringtone service's RINGTONE_SET and ERROR results; it reads each
 * intent's action and compares it with those names, updating nothing on the activity.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * See whether we were able to successfully set the ringtone.
 */
public class Radio64556$SetRingtoneReceiver
    extends BroadcastReceiver {
    /**
     * Owning activity, stored at construction.
     */
    final Radio64556 activity;

    public Radio64556$SetRingtoneReceiver(Radio64556 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(
        Context context,
        Intent intent) {
        String action = intent.getAction();
        if (!"com.mivorio.dev137436.app239381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev137436.app239381.SetRingtoneService.ERROR".equals(action);
        }
    }
}
