/*
 * Wraps an activity and an intent so that the launch can be handed on as a Runnable, as to
 * LifecycleHooks.runAction, and happen when that runs it.
 */
package com.mivorio.dev137436.app239381;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run.
 */
final class IntentLaunchRunnable implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLaunchRunnable(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void run() {
        activity.startActivity(intent);
    }
}
