/*
 * Listens for the RINGTONE_SET and ERROR actions named after SetRingtoneService; Podcast7039
 * registers it in onStart and unregisters it in onStop, and it keeps the activity passed to its
 * constructor.
 */
package com.mivorio.dev137436.app239381;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast7039$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast7039 activity;

	public Podcast7039$SetRingtoneReceiver(Podcast7039 podcast) {
		super();
		activity = podcast;
	}

	@Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (!"com.mivorio.dev137436.app239381.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev137436.app239381.SetRingtoneService.ERROR".equals(action);
        }

    }
}
