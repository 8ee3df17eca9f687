package com.mivorio.dev137436.app239381;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the maker's ad and analytics hooks, which this program does not have: each hook is
 * a plain pass-through, and runAction runs its action at once.
 */
final class LifecycleHooks {

    private LifecycleHooks() {
    }

    /**
     * adContainer is where the ads would show (R.id.contentLayout).
     */
    static void onCreate(Activity activity, LinearLayout adContainer) {
    }

    static void onStart(Activity activity) {
    }

    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void runAction(Activity activity, Runnable action) {
        action.run();
    }
}
